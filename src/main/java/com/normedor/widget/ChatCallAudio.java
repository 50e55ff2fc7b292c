package com.normedor.widget;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jalur audio panggilan: dering native, ringback, headset, dan speaker pilihan. */
final class ChatCallAudio {
    private final Activity owner;
    private final AudioManager audio;
    private MediaPlayer ringback;
    private boolean active;
    private int previousMode;
    private AudioFocusRequest focus;
    private String id = "";
    private String state = "";
    private String kind = "audio";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean incoming;
    private final Runnable timeout = this::stopTone;

    ChatCallAudio(Activity owner) {
        this.owner = owner;
        audio = owner.getSystemService(AudioManager.class);
    }

    void update(String callId, String callKind, String callState, boolean callIncoming) {
        if (!CallToneRules.kind(callKind) || callId == null || callId.length() > 80) {
            return;
        }
        // Hanya perubahan id, state, atau arah panggilan yang mengubah audio.
        boolean changed = !this.id.equals(callId)
                || !this.state.equals(callState)
                || this.incoming != callIncoming;
        String previous = id;
        id = callId;
        kind = callKind;
        state = callState;
        incoming = callIncoming;
        if (!changed) return;
        if (!previous.isEmpty() && !previous.equals(id)) {
            ChatRinging.silence(previous);
        }

        if (CallToneRules.communication(state, incoming)) activate();

        String mode = CallToneRules.mode(state, incoming);
        if (mode.equals("incoming")) {
            stopTone();
            ChatNotices.init(owner);
            ChatRinging.ring(owner, id, kind);
        } else {
            ChatRinging.silence(id);
            if (mode.equals("ringback")) startTone();
            else stopTone();
        }

        if ("ended".equals(state) || "idle".equals(state)) reset();
    }

    private void activate() {
        if (active) return;
        previousMode = audio.getMode();
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                .setOnAudioFocusChangeListener(change -> {
                    if (change < 0) stopTone();
                })
                .build();
        int granted = audio.requestAudioFocus(focus);
        if (granted != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            focus = null;
            return;
        }
        active = true;
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        boolean speaker = CallAlertRules.speakerByDefault(kind);
        if (Build.VERSION.SDK_INT < 31) {
            boolean attached = false;
            for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (headset(device.getType())) attached = true;
            }
            audio.setSpeakerphoneOn(speaker && !attached);
            return;
        }
        try {
            List<AudioDeviceInfo> devices = audio.getAvailableCommunicationDevices();
            AudioDeviceInfo target = null;
            int routeType = speaker
                    ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                    : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
            for (AudioDeviceInfo device : devices) {
                if (device.getType() == routeType) target = device;
            }
            // Headset yang terpasang didahulukan dari speaker bawaan.
            for (AudioDeviceInfo device : devices) {
                if (headset(device.getType()) && (!bluetooth(device.getType()) || bluetoothGranted())) {
                    target = device; break;
                }
            }
            if (target != null) audio.setCommunicationDevice(target);
        } catch (SecurityException ignored) {}
    }

    private void startTone() {
        if (ringback != null) return;
        try {
            ringback = MediaPlayer.create(owner, R.raw.apochat_ringback,
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build(), AudioManager.AUDIO_SESSION_ID_GENERATE);
            if (ringback == null) return;
            ringback.setLooping(true);
            ringback.setVolume(0.45f, 0.45f);
            ringback.start();
            handler.postDelayed(timeout, CallToneRules.RING_LIMIT_MS);
        } catch (Exception e) {
            stopTone();
        }
    }

    private void stopTone() {
        handler.removeCallbacks(timeout);
        if (ringback != null) {
            ringback.release();
            ringback = null;
        }
    }

    boolean bluetoothGranted() {
        return Build.VERSION.SDK_INT < 31
                || owner.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
    }

    static boolean headset(int type) {
        return bluetooth(type) || type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || type == AudioDeviceInfo.TYPE_USB_HEADSET;
    }

    static String label(AudioDeviceInfo device) {
        switch (device.getType()) {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: return "Speaker telinga · privat";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: return "Pengeras suara";
            default: return (bluetooth(device.getType()) ? "Headset Bluetooth · " : "Headset · ")
                    + device.getProductName();
        }
    }

    void choose() {
        if (!active) {
            ChatUi.error(owner, "Mulai atau terima panggilan dahulu. Suara panggilan diarahkan ke headset yang tersedia atau speaker telinga.");
            return;
        }
        if (Build.VERSION.SDK_INT >= 31) {
            try {
                List<AudioDeviceInfo> candidates = new ArrayList<>();
                for (AudioDeviceInfo device : audio.getAvailableCommunicationDevices()) {
                    // Perangkat Bluetooth disembunyikan tanpa izin BLUETOOTH_CONNECT.
                    if (bluetooth(device.getType()) && !bluetoothGranted()) continue;
                    candidates.add(device);
                }
                String[] labels = new String[candidates.size()];
                AudioDeviceInfo selected = audio.getCommunicationDevice();
                int checked = -1;
                for (int i = 0; i < candidates.size(); i++) {
                    labels[i] = label(candidates.get(i));
                    if (selected != null && selected.getId() == candidates.get(i).getId()) {
                        checked = i;
                    }
                }
                android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(owner)
                        .setTitle("Audio panggilan")
                        .setSingleChoiceItems(labels, checked, (d, which) -> {
                            try {
                                if (audio.setCommunicationDevice(candidates.get(which))) {
                                    Toast.makeText(owner, "Audio: " + labels[which], Toast.LENGTH_SHORT).show();
                                } else {
                                    ChatUi.error(owner, "Perpindahan audio belum berhasil. Periksa headset, lalu coba lagi.");
                                }
                            } catch (SecurityException e) {
                                ChatUi.error(owner, "Izin Bluetooth belum diberikan.");
                            }
                            d.dismiss();
                        })
                        .setNegativeButton("Tutup", null);
                // Tanpa izin, minta izin Bluetooth; dengan izin, buka pengaturan Bluetooth.
                dialog.setNeutralButton(bluetoothGranted() ? "Hubungkan headset" : "Izinkan Bluetooth",
                        (d, which) -> {
                            if (!bluetoothGranted()) {
                                owner.requestPermissions(new String[]{ Manifest.permission.BLUETOOTH_CONNECT }, 87);
                            } else {
                                owner.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                            }
                        });
                dialog.show();
            } catch (SecurityException error) {
                ChatUi.error(owner, "Perangkat audio belum dapat dibaca. Izinkan perangkat Bluetooth dari pengaturan aplikasi jika diperlukan.");
            }
            return;
        }

        ArrayList<String> options = new ArrayList<String>(Arrays.asList(
                "Speaker telinga / headset kabel",
                "Pengeras suara"
        ));
        boolean hasBluetooth = false;
        for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (bluetooth(device.getType())) hasBluetooth = true;
        }
        if (hasBluetooth) options.add("Headset Bluetooth");
        new android.app.AlertDialog.Builder(owner)
                .setTitle("Audio panggilan")
                .setItems(options.toArray(new String[0]), (dialog, which) -> {
                    audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    Toast message;
                    if (which == 2) {
                        audio.setSpeakerphoneOn(false);
                        audio.startBluetoothSco();
                        audio.setBluetoothScoOn(true);
                        message = Toast.makeText(owner, "Menghubungkan audio headset…", Toast.LENGTH_SHORT);
                    } else {
                        audio.stopBluetoothSco();
                        audio.setBluetoothScoOn(false);
                        audio.setSpeakerphoneOn(which == 1);
                        message = Toast.makeText(owner, "Audio: " + options.get(which), Toast.LENGTH_SHORT);
                    }
                    message.show();
                })
                .setNeutralButton("Bluetooth HP", (d, b) ->
                        owner.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)))
                .show();
    }

    void reset() {
        stopTone();
        ChatRinging.silence(id);
        id = "";
        state = "";
        if (!active) return;
        try {
            if (Build.VERSION.SDK_INT >= 31) audio.clearCommunicationDevice();
            else {
                audio.stopBluetoothSco();
                audio.setBluetoothScoOn(false);
                audio.setSpeakerphoneOn(false);
            }
        } catch (SecurityException ignored) {}
        audio.setMode(previousMode);
        if (focus != null) audio.abandonAudioFocusRequest(focus);
        focus = null;
        active = false;
    }

    static boolean bluetooth(int type) {
        return type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                || type == AudioDeviceInfo.TYPE_BLE_HEADSET
                || type == AudioDeviceInfo.TYPE_BLE_SPEAKER
                || type == AudioDeviceInfo.TYPE_HEARING_AID;
    }
}
