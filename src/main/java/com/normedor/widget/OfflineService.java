/*
 * Runs a foreground service that opens one Bluetooth RFCOMM link, either by listening or by
 * dialing a given address. Once connected it runs a mutual signed-nonce handshake, waits until
 * both users accept a shared six-digit code, and then exchanges text messages with a size limit.
 * onStartCommand starts a thread running connect, which calls handshake and then passes every read
 * frame to handle. Outgoing frames go through a single-thread executor into the synchronized
 * writeNow. The UI watches the static current instance, status and logs, and is woken through
 * listener by changed. Every failure or timeout ends in stopSelf, and onDestroy then closes
 * sockets and deletes temporary files.
 */
package com.normedor.widget;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Offline Bluetooth text chat between two mutually verified devices. */
public class OfflineService extends Service {
    /**
     * The listening side registers this UUID in its service record and the dialing side looks the
     * record up by the same UUID, so both must match.
     */
    static final UUID UUID_CHAT = UUID.fromString("40a92868-0428-4d26-8abc-ea822a0b622f");
    /**
     * current is set in onCreate and cleared in onDestroy only if it still points at this
     * instance, so destroying an older instance never clears a newer one.
     */
    static volatile OfflineService current;
    static volatile Runnable listener;
    /**
     * onDestroy copies status here, so the last message stays readable after the instance is gone.
     */
    static volatile String lastStatus = "";
    volatile String status = "Belum tersambung", peer = "", code = "";
    /**
     * ready turns true only in checkReady, once localAccepted and peerAccepted are both set; until
     * then handle refuses every frame except ACCEPT.
     */
    volatile boolean ready, preparing, receiving, fileSending, localAccepted, peerAccepted;
    volatile JSONObject offer; volatile File received; volatile String receivedName = "";
    final List<String> logs = Collections.synchronizedList(new ArrayList<>());
    /**
     * Sends from UI calls are serialized on this executor; writeNow is still synchronized because
     * handshake writes directly from the connection thread.
     */
    private final ExecutorService writes = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothServerSocket server; private BluetoothSocket socket;
    /**
     * generation is bumped per handshake and in onDestroy, so a delayed timeout acts only for the
     * handshake that scheduled it.
     */
    private OutputStream out; private volatile boolean alive; private int generation;
    private File outgoing, partial; private JSONObject outgoingMeta;
    private FileOutputStream incomingStream; private MessageDigest incomingHash;
    /**
     * count and window form a fixed-window limit in handle: at most 40 frames per 10-second
     * window.
     */
    private long receivedBytes; private int count; private long window;

    /**
     * When restricted reports false, the instance registers itself and clears the stored status,
     * then deletes leftover in/out transfer files from the cache directory.
     */
    @Override public void onCreate(){ super.onCreate(); if(PlayMode.restricted(this)){stopSelf();return;} current=this;lastStatus="";
        File[]stale=getCacheDir().listFiles((d,n)->n.startsWith("apochat-in-")||n.startsWith("apochat-out-"));
        if(stale!=null)for(File f:stale)if(f.isFile())f.delete(); }
    @Override public int onStartCommand(Intent intent,int f,int id){
        if(PlayMode.restricted(this)){stopSelf();return START_NOT_STICKY;}
        // A null intent or the stop action ends the service; START_NOT_STICKY keeps the system
        // from recreating it.
        if(intent==null||"stop".equals(intent.getAction())){stopSelf();return START_NOT_STICKY;}
        // A start while a link is alive is ignored, so its address extra is dropped and no second
        // socket is opened.
        if(alive)return START_NOT_STICKY;
        // identity is loaded before going foreground, so if it throws, the catch reports the
        // message and stops the service.
        try{ChatDevice.identity(this);BluetoothAdapter adapter=getSystemService(BluetoothManager.class).getAdapter();
            if(adapter==null||!adapter.isEnabled())throw new IOException("Nyalakan Bluetooth dahulu.");
            Notification n=ChatNotices.ongoing(this,"Mode offline · Bluetooth aktif",OfflineService.class);
            // API 34 and later need an explicit foreground service type, here connected-device.
            if(Build.VERSION.SDK_INT>=34)startForeground(621,n,ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            else startForeground(621,n); alive=true;
            // No address extra means listen for an incoming peer; an address means dial that
            // device.
            String target=intent.getStringExtra("address");status=target==null?"Menunggu teman menghubungkan…":"Menghubungkan ke HP teman…";changed();
            new Thread(()->connect(adapter,target),"apochat-bluetooth").start();
        }catch(Exception e){status=e.getMessage();changed();stopSelf();}
        return START_NOT_STICKY;
    }

    /**
     * Blocking accept, connect and reads all run here. When onDestroy has already cleared alive,
     * the exception caused by closing the socket is dropped without overwriting status.
     */
    void connect(BluetoothAdapter adapter,String target){try{
        // accept waits up to 120 seconds for one peer, and the server socket is closed right
        // after, so a second peer cannot join.
        if(target==null){server=adapter.listenUsingRfcommWithServiceRecord("ApoChat Sekitar",UUID_CHAT);socket=server.accept(120_000);server.close();server=null;}
        else{adapter.cancelDiscovery();BluetoothSocket s=adapter.getRemoteDevice(target).createRfcommSocketToServiceRecord(UUID_CHAT);socket=s;
            // If the link is not ready after 90 seconds and socket is still s, closing s makes the
            // blocked connect or read throw, which ends this thread.
            main.postDelayed(()->{if(!ready&&socket==s)try{s.close();}catch(IOException ignored){}},90_000);socket.connect();}
        out=socket.getOutputStream();InputStream in=socket.getInputStream();
        // Handshake plus mutual acceptance must finish within 60 seconds of the socket opening, or
        // the service stops.
        main.postDelayed(()->{if(alive&&!ready)stopSelf();},60_000);handshake(in);
        // The session is capped at two hours (7,200,000 ms) after the handshake.
        main.postDelayed(()->{if(alive){status="Sesi dua jam berakhir. Hubungkan kembali bila diperlukan.";stopSelf();}},7_200_000);
        while(alive)handle(OfflineWire.read(in));
    }catch(SecurityException e){status="Izin Bluetooth dicabut. Izinkan perangkat sekitar lalu hubungkan kembali.";changed();}
    catch(Exception e){if(!alive)return;status="Sambungan berakhir. "+(e.getMessage()==null?"Coba hubungkan kembali.":e.getMessage());changed();}
    finally{stopSelf();}}

    /**
     * Each side sends its identity and a fresh 24-byte random nonce. It checks the peer identity
     * against its own authority value, then signs a prefixed string of its own nonce followed by
     * the peer's. Because each signature covers both nonces, an old PROOF from another session
     * does not verify.
     */
    void handshake(InputStream in)throws Exception{JSONObject me=ChatDevice.identity(this);byte[]b=new byte[24];new SecureRandom().nextBytes(b);String nonce=OfflineWire.b64(b);
        writeNow(OfflineWire.HELLO,new JSONObject().put("identity",me).put("nonce",nonce).toString().getBytes(StandardCharsets.UTF_8));
        OfflineWire.Frame packet=OfflineWire.read(in);if(packet.type!=OfflineWire.HELLO)throw new IOException("Aplikasi teman tidak cocok");
        JSONObject json=new JSONObject(packet.text());JSONObject identity=ChatDevice.verifyIdentity(json.getJSONObject("identity"),me.getString("authority"));
        // A nonce that is not valid Base64 throws from the decoder; either way the exception ends
        // the connection in connect.
        String peerNonce=json.getString("nonce");if(OfflineWire.un64(peerNonce).length!=24)throw new IOException("Kode sambungan tidak valid");
        writeNow(OfflineWire.PROOF,OfflineWire.sign(ChatDevice.signingKey(),"ApoChat/1:"+nonce+":"+peerNonce).getBytes(StandardCharsets.UTF_8));
        // The expected text puts peerNonce first because the peer signed with its own nonce first.
        OfflineWire.Frame proof=OfflineWire.read(in);if(proof.type!=OfflineWire.PROOF||!OfflineWire.verify(identity.getString("publicKey"),"ApoChat/1:"+peerNonce+":"+nonce,proof.text()))throw new IOException("Identitas HP tidak dapat diperiksa");
        // checkCode sorts the nonces, so both phones show the same six digits for the users to
        // compare.
        peer=identity.getString("alias");code=OfflineWire.checkCode(nonce,peerNonce);status="Cocokkan kode "+code+" pada kedua HP, lalu setujui.";
        // scope ties this 60-second timeout to the current handshake via generation.
        ChatNotices.show(this,"request","offline-pair",true);changed();final int scope=++generation;main.postDelayed(()->{if(alive&&generation==scope&&!ready)stopSelf();},60_000);}

    /**
     * Throws before a connection exists; synchronized so frames from the executor and the
     * connection thread never interleave their bytes.
     */
    synchronized void writeNow(int type,byte[]payload)throws IOException{OutputStream stream=out;if(stream==null)throw new IOException("Belum tersambung");OfflineWire.write(stream,type,payload);}
    /**
     * Any write failure reports an error and stops the whole service.
     */
    void sendFrame(int type,String text){writes.execute(()->{try{writeNow(type,text.getBytes(StandardCharsets.UTF_8));}catch(Exception e){status="Pengiriman gagal. Hubungkan kembali.";changed();stopSelf();}});}
    /**
     * An empty code means the handshake has not finished. localAccepted makes repeated taps send
     * only one ACCEPT.
     */
    void acceptPeer(){if(code.isEmpty()||localAccepted)return;localAccepted=true;sendFrame(OfflineWire.ACCEPT,"ok");checkReady();}
    /**
     * Called from both the UI side (acceptPeer) and the connection thread (handle); whichever runs
     * second sets ready.
     */
    void checkReady(){if(localAccepted&&peerAccepted){ready=true;status="Terhubung offline dengan "+peer;changed();}}
    void documentUnavailable(){status="Dokumen baru hanya melalui Email Normedor dengan internet. Bluetooth digunakan untuk pesan teks.";changed();}

    void handle(OfflineWire.Frame frame)throws Exception{
        // ACCEPT is handled before the ready check because it is what produces ready. A second
        // ACCEPT, or any payload other than ok, ends the link.
        if(frame.type==OfflineWire.ACCEPT){if(peerAccepted||!"ok".equals(frame.text()))throw new IOException("Konfirmasi tidak valid");peerAccepted=true;checkReady();return;}
        if(!ready)throw new IOException("Sambungan belum disetujui");long now=System.currentTimeMillis();
        // Example: if the window started at t=0, the 41st frame before t=10,000 ms throws; a frame
        // arriving more than 10,000 ms after the start opens a new window.
        if(now-window>10_000){window=now;count=0;}if(++count>40)throw new IOException("Terlalu banyak kiriman");
        // Document frames are never processed; the peer gets REJECT and the local status explains
        // why.
        if(documentFrame(frame.type)){sendFrame(OfflineWire.REJECT,"Dokumen baru hanya melalui Email Normedor dengan internet.");documentUnavailable();return;}
        switch(frame.type){
            case OfflineWire.TEXT:
                // Empty text or text over 4000 UTF-16 chars ends the link, which matches the limit
                // sendText applies.
                if(frame.text().isEmpty()||frame.text().length()>4000)throw new IOException("Pesan terlalu panjang");
                log(peer+": "+frame.text());ChatNotices.show(this,"message","offline-message",true);break;
            // REJECT and ACK both delete any outgoing file and clear sending state; they differ
            // only in the status shown.
            case OfflineWire.REJECT: if(outgoing!=null)outgoing.delete();outgoing=null;outgoingMeta=null;fileSending=preparing=false;status="Teman menolak dokumen atau penerimaannya tidak aktif.";changed();break;
            case OfflineWire.ACK: if(outgoing!=null)outgoing.delete();outgoing=null;outgoingMeta=null;fileSending=preparing=false;status="Dokumen diterima lengkap oleh HP teman.";changed();break;
            default: throw new IOException("Pesan protokol tidak diizinkan");
        }
    }

    /**
     * Invalid text is dropped silently. The trimmed text is both sent and logged locally with a
     * prefix.
     */
    void sendText(String text){if(ready&&!text.trim().isEmpty()&&text.length()<=4000){sendFrame(OfflineWire.TEXT,text.trim());log("Anda: "+text.trim());}}
    /**
     * accept is not read: when ready, REJECT is always sent, and the status always explains that
     * documents are unavailable.
     */
    synchronized void receiveFile(boolean accept){if(ready)sendFrame(OfflineWire.REJECT,"Gunakan Email Normedor untuk dokumen baru.");documentUnavailable();}
    synchronized void offerFile(Uri uri,String type){documentUnavailable();}
    void sendFileData(){documentUnavailable();}
    /**
     * Posted to the main thread because changed is called from the connection and executor
     * threads; listener is read only when the post runs.
     */
    void changed(){lastStatus=status;main.post(()->{if(listener!=null)listener.run();});}
    /**
     * Keeps at most 100 entries, removing the oldest first.
     */
    void log(String line){logs.add(line);while(logs.size()>100)logs.remove(0);changed();}
    void clear(){logs.clear();if(received!=null){received.delete();received=null;}receivedName="";changed();}
    /**
     * alive is cleared first so connect's catch skips its status update, and generation++ voids
     * pending timeouts. Closing the socket unblocks the reading thread.
     */
    @Override public void onDestroy(){ready=alive=false;generation++;lastStatus=status;try{if(server!=null)server.close();}catch(Exception ignored){}
        try{if(socket!=null)socket.close();}catch(Exception ignored){} try{if(incomingStream!=null)incomingStream.close();}catch(Exception ignored){}
        // shutdownNow drops frames still queued for sending.
        for(File f:new File[]{partial,outgoing,received})if(f!=null)f.delete(); writes.shutdownNow();logs.clear();if(current==this)current=null;changed();stopForeground(true);super.onDestroy();}
    static boolean documentFrame(int type){return type==OfflineWire.OFFER||type==OfflineWire.FILE_ACCEPT||type==OfflineWire.CHUNK||type==OfflineWire.DONE;}
    @Override public IBinder onBind(Intent intent){return null;}
}
