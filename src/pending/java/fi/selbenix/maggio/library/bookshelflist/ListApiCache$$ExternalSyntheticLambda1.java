/*
 * A Runnable that serves two jobs, chosen by $r8$classId: id 0 runs a ListApiCache read into a
 * SingleEmitter, and any other id applies an audio routing change. f$0 and f$1 hold the two
 * captured objects and are cast according to that id when run executes.
 */
package fi.selbenix.maggio.library.bookshelflist;

import android.media.AudioDeviceInfo;

import androidx.media3.exoplayer.audio.AudioCapabilities;
import androidx.media3.exoplayer.audio.AudioCapabilitiesReceiver;
import androidx.media3.exoplayer.audio.AudioTrackAudioOutput$OnRoutingChangedListenerApi24;
import androidx.media3.exoplayer.audio.AudioTrackAudioOutputProvider;

import fi.selbenix.rxjava.SingleEmitter;

public final class ListApiCache$$ExternalSyntheticLambda1 implements Runnable {
    public final int $r8$classId;
    public final Object f$0;
    public final Object f$1;

    public ListApiCache$$ExternalSyntheticLambda1(int i, Object obj, Object obj2) {
        this.$r8$classId = i;
        this.f$0 = obj;
        this.f$1 = obj2;
    }

    @Override
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                ListApiCache.$r8$lambda$y_3EG8xUEKB13YTBkEw4jr2GokI((ListApiCache) this.f$0, (SingleEmitter) this.f$1);
                return;
            default:
                // Acts only when a listener is set and the provider has a capabilities receiver.
                // If the routed device differs from the one stored, it stores the new device,
                // recomputes AudioCapabilities from the receiver's context, its audio attributes
                // and that device, and reports them through onNewAudioCapabilities. The same
                // device again changes nothing.
                AudioTrackAudioOutput$OnRoutingChangedListenerApi24 routingListener = (AudioTrackAudioOutput$OnRoutingChangedListenerApi24) this.f$0;
                AudioDeviceInfo routedDevice = (AudioDeviceInfo) this.f$1;
                if (routingListener.listener != null) {
                    AudioCapabilitiesReceiver audioCapabilitiesReceiver = ((AudioTrackAudioOutputProvider) routingListener.capabilityChangeListener.discriminatorToSkip).audioCapabilitiesReceiver;
                    if (audioCapabilitiesReceiver != null) {
                        if (!routedDevice.equals(audioCapabilitiesReceiver.routedDevice)) {
                            audioCapabilitiesReceiver.routedDevice = routedDevice;
                            AudioCapabilities capabilitiesInternal = AudioCapabilities.getCapabilitiesInternal(audioCapabilitiesReceiver.context, audioCapabilitiesReceiver.audioAttributes, routedDevice);
                            audioCapabilitiesReceiver.onNewAudioCapabilities(capabilitiesInternal);
                            break;
                        }
                    }
                }
                break;
        }
    }
}
