/*
 * Forwards the older TextToSpeech utterance-completed callback to the VoiceClass it holds, so
 * finishing speech runs that object's utterance_done.
 */
package melsara.android.chalk.mainlib;

import android.speech.tts.TextToSpeech;

class UtteranceCompletedListener implements TextToSpeech.OnUtteranceCompletedListener {
	final VoiceClass voiceClass;

	UtteranceCompletedListener(final VoiceClass voiceClass) {
		this.voiceClass = voiceClass;
	}

	@Override
	public void onUtteranceCompleted(String utteranceID) {
		CommonClass.log("onUtteranceCompleted");
		voiceClass.utterance_done();
	}
}
