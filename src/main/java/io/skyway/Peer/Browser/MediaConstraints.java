package io.skyway.Peer.Browser;

/***
 * MediaConstraints : Settings for Peer.getUserMedia and Peer.getDisplayMedia.
 ****/
public class MediaConstraints {

	/***
	 * Camera to capture from.
	 ****/
	public enum CameraPositionEnum {
		FRONT,
		BACK,
		/** No preference: chosen like BACK, but switchCamera() always returns false. */
		UNSPECIFIED
	}

	/*** true: capture video from a camera. ****/
	public boolean videoFlag = true;

	/*** Camera to start with. ****/
	public CameraPositionEnum cameraPosition = CameraPositionEnum.FRONT;

	/*** Capture size and rate asked from the capturer. ****/
	public int maxWidth = 640;
	public int maxHeight = 480;
	public int maxFrameRate = 15;
}
