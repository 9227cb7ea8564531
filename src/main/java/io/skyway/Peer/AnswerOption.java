package io.skyway.Peer;

/**
 * Settings for MediaConnection.answer. None are defined: answer accepts null in its place.
 */
public class AnswerOption {
}
