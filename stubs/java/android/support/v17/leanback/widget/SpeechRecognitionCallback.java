// Stand-in for SpeechRecognitionCallback of the leanback library, which no registry serves: lets the
// app run speech recognition itself when the search screen's speech button is pressed.
package android.support.v17.leanback.widget;

public interface SpeechRecognitionCallback {
    void recognizeSpeech();
}
