/*
 * Plays the incoming-call ring and vibration and short end-of-call and call-error tones, and
 * switches call audio routing, mode and focus through the system AudioManager. startRinging checks
 * the ringer mode and stored preferences, then builds one looping ring player that is kept until
 * stopRinging. Each tone method builds a main-thread Rx chain that releases any earlier player of
 * its kind, plays a fresh one, and calls the listener once: on completion, on an error, or when
 * the 2 s timeout runs out. Routing methods pair a speakerphone switch with setAudioMode, which
 * writes only on change. requestAudioFocus and abandonAudioFocus are paired through a held-focus
 * flag, and destroy releases all three players and cancels vibration.
 */
package com.oblafen.manager;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;

import com.peergine.pglivemultidemoforas.R;
import com.oblafen.PhoneLogger;
import com.oblafen.base.MyNotifyManager;
import com.oblafen.base.preferences.PhonePreferencesHelper;
import com.oblafen.base.system.SystemVer;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

public class CallAudioManager {

    private static final String TAG = "CallAudioManager";

    private Context mContext;

    private AudioManager mAudioManager;

    private Vibrator mVibrator;

    /**
     * True only from a granted focus request until abandonAudioFocus runs; it blocks repeated
     * requests while focus is held and makes abandon do nothing when no focus is held.
     */
    private boolean mAudioFocused;

    /**
     * Listener from the last granted request, handed back to abandonAudioFocus so the same
     * registration is released.
     */
    private AudioManager.OnAudioFocusChangeListener mFocusChangeListener;

    /**
     * Non-null from the first startRinging that passes the sound check until stopRinging; while it
     * is set, further startRinging calls do not rebuild or restart the ring.
     */
    private MediaPlayer mRingerPlayer;

    /**
     * Each playCallEndSound subscription releases and replaces this player; it is cleared on
     * completion, on a player error or on a setup exception.
     */
    private MediaPlayer mCallEndPlayer;

    private MediaPlayer mCallErrorPlayer;

    /**
     * Caches the system audio and vibrator services; no player exists until a ring or play method
     * runs.
     */
    public CallAudioManager(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
    }


    /**
     * 启动响铃.
     */
    public void startRinging(boolean isFromNotification) {
        // Sound and vibration are decided separately, so in vibrate ringer mode the device can
        // vibrate with no ringtone.
        if (isIncomingCallShouldSound(isFromNotification)) {
            try {
                // Only a null player is built, so a second call while ringing leaves the current
                // loop alone; the vibration below is still started again on every call.
                if (mRingerPlayer == null) {
                    mRingerPlayer = new MediaPlayer();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mRingerPlayer.setAudioAttributes(getMediaPlayerAudioAttributes(AudioManager.STREAM_RING));
                    } else {
                        mRingerPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                    }
                    Uri uri = Uri.parse("android.resource://" + mContext.getPackageName() + "/"
                            + R.raw.call_incoming_ring);
                    mRingerPlayer.setDataSource(mContext, uri);
                    mRingerPlayer.setLooping(true);
                    // Start waits for onPrepared because prepareAsync returns before the resource
                    // is loaded.
                    mRingerPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mRingerPlayer.start();
                        }
                    });
                    mRingerPlayer.prepareAsync();
                }
            } catch (Exception e) {
                PhoneLogger.i(TAG, "startRingingException：" + e.getMessage());
            }
        }

        if (isIncomingCallShouldVibrate(isFromNotification)) {
            long[] vibratePattern = new long[]{0, 1000, 500};
            // start immediately, vibrate for 1 sec, pause 0.5 sec, repeat from index 1
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On API 21 and later the vibration is tagged with alarm usage; older releases get
                // the two-argument overload, which takes no attributes.
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build();

                mVibrator.vibrate(vibratePattern, 1, attributes);
            } else {
                mVibrator.vibrate(vibratePattern, 1);
            }
        }
    }

    /**
     * stopRinging.
     */
    public void stopRinging() {
        if (mRingerPlayer != null) {
            try {
                mRingerPlayer.stop();
                mRingerPlayer.reset();
                mRingerPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
                // stop throws while the player is still preparing; it is released all the same.
                mRingerPlayer.release();
            }
            // The next startRinging builds a fresh player.
            mRingerPlayer = null;
        }
        // Vibration is cancelled even when no ring player exists, since vibrate-only ringing never
        // creates one.
        if (mVibrator != null) {
            mVibrator.cancel();
        }
    }

    /**
     * 是否该响铃.
     */
    public boolean isIncomingCallShouldSound(boolean isFromNotification) {
        // Example: in RINGER_MODE_VIBRATE or RINGER_MODE_SILENT this returns false before any
        // preference is read.
        int ringerMode = mAudioManager.getRingerMode();
        if (ringerMode != AudioManager.RINGER_MODE_NORMAL) {
            return false;
        }
        boolean isNeedSound = PhonePreferencesHelper.isIncomingCallShouldSound();
        // Calls not from a notification use the stored preference as it is; notification calls
        // pass that preference to MyNotifyManager, which makes the final decision.
        if (!isFromNotification) {
            return isNeedSound;
        }
        return MyNotifyManager.shouldIncomingCallNotificationSound(isNeedSound);
    }

    /**
     * 是否该震动.
     */
    public boolean isIncomingCallShouldVibrate(boolean isFromNotification) {
        int ringerMode = mAudioManager.getRingerMode();
        // Unlike the sound check, vibrate mode also qualifies here, so only silent mode returns
        // false before the preference is read.
        if (ringerMode != AudioManager.RINGER_MODE_NORMAL
                && ringerMode != AudioManager.RINGER_MODE_VIBRATE) {
            return false;
        }
        boolean isNeedVibrate = PhonePreferencesHelper.isIncomingCallShouldVibrate();
        if (!isFromNotification) {
            return isNeedVibrate;
        }
        return MyNotifyManager.shouldIncomingCallNotificationVibrate(isNeedVibrate);
    }

    /**
     * CallEndPlayerListener.
     */
    public interface CallEndPlayerListener {
        void onCallEndPlayerComplete();
    }

    /**
     * playCallEndSound.默认使用通话音频流
     *
     * @param listener OnCompletionListener
     */
    public Disposable playCallEndSound(final CallEndPlayerListener listener) {
        // Uses the voice-call stream when the caller gives none.
        return playCallEndSound(AudioManager.STREAM_VOICE_CALL, listener);
    }

    /**
     * playCallEndSound. <br>
     * 播放通话结束提示音，播放完成、出错或超时（2秒）后，在主线程回调.<BR>
     *
     * @param listener OnCompletionListener
     */
    public Disposable playCallEndSound(final int streamType, final CallEndPlayerListener listener) {
        // Nothing is ever emitted with onNext; the stream ends only through onComplete, onError or
        // the timeout.
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final ObservableEmitter<Boolean> emitter) throws Exception {
                // Releases a player left from an earlier subscription before the field is
                // overwritten, so only one end-tone player is held at a time.
                if (mCallEndPlayer != null) {
                    releaseCallEndPlayer();
                }
                try {
                    mCallEndPlayer = new MediaPlayer();
                    mCallEndPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            releaseCallEndPlayer();
                            // The emitter is already disposed once the timeout has fired or the
                            // caller has disposed the returned Disposable; signalling is skipped
                            // in that case.
                            if (emitter != null && !emitter.isDisposed()) {
                                emitter.onComplete();
                            }
                        }
                    });
                    mCallEndPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            releaseCallEndPlayer();
                            if (emitter != null && !emitter.isDisposed()) {
                                emitter.onError(new Throwable("extra：" + extra));
                            }
                            // Returning false lets MediaPlayer go on to call the completion
                            // listener; if it does, the field is already null and the emitter
                            // already terminated, so that pass only runs its null and disposed
                            // checks.
                            return false;
                        }
                    });
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mCallEndPlayer.setAudioAttributes(getMediaPlayerAudioAttributes(streamType));
                    } else {
                        mCallEndPlayer.setAudioStreamType(streamType);
                    }
                    Uri uri = Uri.parse("android.resource://" + mContext.getPackageName() + "/"
                            + R.raw.call_end_sound);
                    mCallEndPlayer.setDataSource(mContext, uri);
                    // prepare is synchronous and runs on the main thread per subscribeOn, so start
                    // follows as soon as the resource is loaded.
                    mCallEndPlayer.prepare();
                    mCallEndPlayer.start();
                } catch (Exception e) {
                    // A failure in any setup step ends the chain with an error, which the
                    // subscriber below turns into the same listener call as completion.
                    releaseCallEndPlayer();
                    PhoneLogger.i(TAG, "playCallEndSoundException：" + e.getMessage());
                    if (emitter != null && !emitter.isDisposed()) {
                        emitter.onError(e);
                    }
                }
            }
        }).timeout(2, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {

                    }
                }, new Consumer<Throwable>() {
                    // Errors arrive here, including the TimeoutException raised when the stream
                    // has not ended within 2 s of subscribing, so the listener fires whether the
                    // tone finished, failed or ran long. Example: if playback is still going at 2
                    // s, the listener runs then, and the later completion is dropped because the
                    // emitter is disposed.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (listener != null) {
                            listener.onCallEndPlayerComplete();
                        }
                    }
                }, new Action() {
                    // Normal completion path; the listener runs at most once per subscription
                    // because the stream terminates only once.
                    @Override
                    public void run() throws Exception {
                        if (listener != null) {
                            listener.onCallEndPlayerComplete();
                        }
                    }
                });
    }

    /**
     * The field is cleared even when the player calls throw, so later null checks see no player.
     */
    private void releaseCallEndPlayer() {
        if (mCallEndPlayer != null) {
            try {
                mCallEndPlayer.stop();
                mCallEndPlayer.reset();
                mCallEndPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mCallEndPlayer = null;
        }
    }


    /**
     * CallErrorPlayerListener.
     */
    public interface CallErrorPlayerListener {
        void onCallErrorPlayerComplete();
    }

    /**
     * playCallErrorSound.默认使用通话音频流
     *
     * @param listener OnCompletionListener
     */
    public Disposable playCallErrorSound(final CallErrorPlayerListener listener) {
        // Uses the voice-call stream when the caller gives none.
        return playCallErrorSound(AudioManager.STREAM_VOICE_CALL, listener);
    }

    /**
     * playCallErrorSound. <BR>
     * 播放通话错误提示音，播放完成、出错或超时（2秒）后，在主线程回调.<BR>
     *
     * @param streamType STREAM_VOICE_CALL  STREAM_MUSIC
     * @param listener   OnCompletionListener
     */
    public Disposable playCallErrorSound(final int streamType, final CallErrorPlayerListener listener) {
        // Same flow as playCallEndSound but with its own player field, so an end tone and an error
        // tone can play together without releasing each other.
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final ObservableEmitter<Boolean> emitter) throws Exception {
                if (mCallErrorPlayer != null) {
                    releaseCallErrorPlayer();
                }
                try {
                    mCallErrorPlayer = new MediaPlayer();
                    mCallErrorPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            releaseCallErrorPlayer();
                            if (emitter != null && !emitter.isDisposed()) {
                                emitter.onComplete();
                            }
                        }
                    });
                    mCallErrorPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            releaseCallErrorPlayer();
                            if (emitter != null && !emitter.isDisposed()) {
                                emitter.onError(new Throwable("extra：" + extra));
                            }
                            return false;
                        }
                    });
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mCallErrorPlayer.setAudioAttributes(getMediaPlayerAudioAttributes(streamType));
                    } else {
                        mCallErrorPlayer.setAudioStreamType(streamType);
                    }

                    Uri uri = Uri.parse("android.resource://" + mContext.getPackageName() + "/"
                            + R.raw.call_end_sound);
                    mCallErrorPlayer.setDataSource(mContext, uri);
                    mCallErrorPlayer.prepare();
                    mCallErrorPlayer.start();
                } catch (Exception e) {
                    releaseCallErrorPlayer();
                    PhoneLogger.i(TAG, "playCallErrorSoundException：" + e.getMessage());
                    if (emitter != null && !emitter.isDisposed()) {
                        emitter.onError(e);
                    }
                }
            }
        }).timeout(2, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {

                    }
                }, new Consumer<Throwable>() {
                    // Timeout, player error and setup failure all end up here and call the same
                    // listener as completion.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (listener != null) {
                            listener.onCallErrorPlayerComplete();
                        }
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        if (listener != null) {
                            listener.onCallErrorPlayerComplete();
                        }
                    }
                });
    }

    /**
     * Clears the field even when the player calls throw.
     */
    private void releaseCallErrorPlayer() {
        if (mCallErrorPlayer != null) {
            try {
                mCallErrorPlayer.stop();
                mCallErrorPlayer.reset();
                mCallErrorPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mCallErrorPlayer = null;
        }
    }

    /**
     * routeAudioToEarPiece.
     */
    public void routeAudioToEarPiece() {
        // The speaker is switched off before the mode changes; both helpers skip the write when
        // the value already matches.
        setSpeakerphoneOn(false);
        // MODE_IN_CALL is used when SystemVer.isAndroidLOrAbove() is false, and
        // MODE_IN_COMMUNICATION otherwise.
        if (!SystemVer.isAndroidLOrAbove()) {
            setAudioMode(AudioManager.MODE_IN_CALL);
        } else {
            setAudioMode(AudioManager.MODE_IN_COMMUNICATION);
        }
    }

    /**
     * routeAudioToSpeaker.
     */
    public void routeAudioToSpeaker() {
        // Same mode choice as routeAudioToEarPiece, but with the speakerphone turned on.
        setSpeakerphoneOn(true);
        if (!SystemVer.isAndroidLOrAbove()) {
            setAudioMode(AudioManager.MODE_IN_CALL);
        } else {
            setAudioMode(AudioManager.MODE_IN_COMMUNICATION);
        }
    }

    /**
     * Reads the current voice-call volume and writes the same value back with flags 0, so no
     * volume UI is requested.
     */
    private void resetStreamVoiceCallVolume() {
        try {
            int curVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, curVolume, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * setAudioManagerNormalMode:恢复为正常模式.<BR>
     */
    public void setAudioManagerNormalMode() {
        setAudioMode(AudioManager.MODE_NORMAL);
    }

    /**
     * setAudioMode.
     *
     * @param audioMode AudioManager.MODE_NORMAL
     */
    public void setAudioMode(int audioMode) {
        try {
            // Reading the mode first avoids a setMode call when it already matches; any exception
            // is printed and swallowed.
            if (mAudioManager.getMode() != audioMode) {
                mAudioManager.setMode(audioMode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * setSpeakerphoneOn.
     */
    private void setSpeakerphoneOn(boolean on) {
        try {
            // Writes only when the requested state differs from the current one.
            if (on != mAudioManager.isSpeakerphoneOn()) {
                mAudioManager.setSpeakerphoneOn(on);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * requestAudioFocus.
     */
    public void requestAudioFocus(AudioManager.OnAudioFocusChangeListener focusChangeListener,
                                  int streamType, int durationHint) {
        try {
            // While focus is held, new requests are ignored, even ones with a different listener
            // or stream; a refused request leaves the flag false so a later call tries again.
            if (!mAudioFocused) {
                int result = mAudioManager.requestAudioFocus(
                        focusChangeListener, streamType, durationHint);
                if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result) {
                    mAudioFocused = true;
                    mFocusChangeListener = focusChangeListener;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * abandonAudioFocus.
     */
    public void abandonAudioFocus() {
        try {
            if (mAudioFocused) {
                // Abandons with the listener stored when focus was granted, not any newer one
                // passed to a later ignored request.
                mAudioManager.abandonAudioFocus(mFocusChangeListener);
                mAudioFocused = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getMediaPlayerAudioAttributes. 根据流类型构建对应的 AudioAttributes.<BR>
     *
     * @param streamType AudioManager 流类型
     */
    public AudioAttributes getMediaPlayerAudioAttributes(int streamType) {
        AudioAttributes.Builder builder = new AudioAttributes.Builder();
        // The legacy stream type is set first, and the branches then add content type and usage.
        // Example: STREAM_RING gives sonification content with ringtone usage.
        builder.setLegacyStreamType(streamType);
        if (streamType == AudioManager.STREAM_MUSIC) {
            builder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);// 音乐
            builder.setUsage(AudioAttributes.USAGE_MEDIA);
        } else if (streamType == AudioManager.STREAM_VOICE_CALL) {
            builder.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH);
            builder.setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION);
        } else if (streamType == AudioManager.STREAM_SYSTEM) {
            builder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
            builder.setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION);
        } else if (streamType == AudioManager.STREAM_RING) {
            builder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
            builder.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE);
        } else if (streamType == AudioManager.STREAM_ALARM) {
            builder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
            builder.setUsage(AudioAttributes.USAGE_ALARM);// 警报
        } else if (streamType == AudioManager.STREAM_NOTIFICATION) {
            builder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
            builder.setUsage(AudioAttributes.USAGE_NOTIFICATION);
        } else if (streamType == AudioManager.STREAM_DTMF) {
            builder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
            builder.setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING);
        } else {
            // Any stream type not listed above falls back to music content with unknown usage.
            builder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
            builder.setUsage(AudioAttributes.USAGE_UNKNOWN);
        }
        return builder.build();
    }

    /**
     * Cancels ringing and vibration and releases both tone players; the Disposables returned by
     * the play methods stay with the callers to dispose.
     */
    public void destroy() {
        stopRinging();
        releaseCallEndPlayer();
        releaseCallErrorPlayer();
    }
}
