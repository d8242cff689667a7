/*
 * Speaks status text through one lazily created Android TextToSpeech engine, ordered by priority.
 * Text requested before the asynchronous init callback succeeds waits in pendingTexts and is
 * replayed in order once it does; if init fails, the waiting text is dropped. Each utterance gets
 * a sequential id mapped to its priority. The progress listener records the priority now playing
 * and finishUtterance clears it, and speakReady uses that priority to choose between flushing and
 * appending. All state is guarded by the object's monitor.
 */
package uts.sdk.modules.aeropathControllerTelemetry

import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import io.dcloud.uts.UTSAndroid
import java.util.Locale

// Priorities: 0 = none, 1 = lowest ... 4 = highest.
object StatusTextTtsNative {
	private var textToSpeech : TextToSpeech? = null
	private var initialized = false
	private val pendingTexts = ArrayDeque<Pair<String, Int>>()
	private var utteranceSequence = 0L
	private var currentUtteranceId : String? = null
	/**
	 * Priority of the utterance now playing; 0 when idle or after a flush.
	 */
	private var currentPriority = 0
	private val utterancePriorities = mutableMapOf<String, Int>()

	@Synchronized
	fun warmUp() {
		initialize()
	}

	@Synchronized
	fun speak(text : String, priority : Int) {
		if (text.isBlank() || priority == 0) return
		initialize()
		if (initialized) {
			speakReady(text, priority)
		} else {
			// No engine is ready yet, so the text waits for the init callback to replay it.
			pendingTexts.addLast(Pair(text, priority))
		}
	}

	private fun initialize() {
		// Only the first call creates the engine; without an app context nothing is created and
		// text stays queued.
		if (textToSpeech != null) return
		val context = UTSAndroid.getAppContext() ?: return
		textToSpeech = TextToSpeech(context) { status ->
			synchronized(StatusTextTtsNative) {
				initialized = status == TextToSpeech.SUCCESS
				if (!initialized) {
					pendingTexts.clear()
					return@synchronized
				}
				textToSpeech?.language = Locale.getDefault()
				textToSpeech?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
					override fun onStart(utteranceId : String?) {
						synchronized(StatusTextTtsNative) {
							if (utteranceId != null) {
								currentUtteranceId = utteranceId
								currentPriority = utterancePriorities[utteranceId] ?: 0
							}
						}
					}

					override fun onDone(utteranceId : String?) {
						finishUtterance(utteranceId)
					}

					@Deprecated("Deprecated in Java")
					override fun onError(utteranceId : String?) {
						finishUtterance(utteranceId)
					}
				})
				while (pendingTexts.isNotEmpty()) {
					val item = pendingTexts.removeFirst()
					speakReady(item.first, item.second)
				}
			}
		}
	}

	@Synchronized
	private fun finishUtterance(utteranceId : String?) {
		if (utteranceId == null) return
		utterancePriorities.remove(utteranceId)
		if (currentUtteranceId == utteranceId) {
			currentUtteranceId = null
			currentPriority = 0
		}
	}

	/**
	 * For example, priority 3 arriving during a priority 1 utterance flushes it, while priority 2
	 * arriving during priority 3 is appended.
	 */
	private fun speakReady(text : String, newPriority : Int) {
		// Higher-priority text flushes the queue when lower-priority speech is playing; 4 always does.
		val shouldInterrupt =
			newPriority == 4
				|| (newPriority == 3
					&& (currentPriority == 2 || currentPriority == 1))
				|| (newPriority == 2 && currentPriority == 1)
		if (shouldInterrupt) {
			utterancePriorities.clear()
			currentUtteranceId = null
			currentPriority = 0
		}
		utteranceSequence += 1
		val utteranceId = "aeropath-statustext-$utteranceSequence"
		utterancePriorities[utteranceId] = newPriority
		textToSpeech?.speak(text, if (shouldInterrupt) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD, null, utteranceId)
	}
}
