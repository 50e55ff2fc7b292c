/*
 * Runs a Bluetooth text-chat screen that either makes this phone discoverable for two minutes or
 * scans for nearby and paired phones, then starts OfflineService in the foreground to hold the
 * link. A tap first stores the chosen action in pending. Then permission gathers any missing
 * runtime permissions, act makes sure Bluetooth is on and branches, and the results of the enable,
 * discoverable and save requests resume the flow. All chat state lives in the static
 * OfflineService.current. This screen only reads it in render and calls its methods, and it gets
 * updates through the static listener it sets while resumed.
 */
package com.normedor.widget;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class OfflineActivity extends PlayAwareActivity {
    BluetoothAdapter adapter; TextView status,history; EditText message; Button approve,send,save;
    LinearLayout list; final LinkedHashMap<String,BluetoothDevice> devices=new LinkedHashMap<>();
    /**
     * pending holds "listen" or "scan" so act knows which branch to take after a permission or
     * enable dialog. registered records whether the discovery receiver is currently registered.
     */
    String pending=""; boolean registered;

    /**
     * If PlayMode.guard returns true, no views are built, which is why render first checks status
     * for null.
     */
    @Override public void onCreate(Bundle b){super.onCreate(b);if(PlayMode.guard(this))return;
        LinearLayout r=ChatUi.page(this,"Sekitar — Offline");
        r.addView(ChatUi.text(this,"Pesan teks langsung antar-HP melalui Bluetooth, tanpa kuota dan tanpa sinkronisasi website. Dokumen hanya melalui Email Lintasmera yang memerlukan internet. Telepon/video tetap memakai mode online.",14));
        r.addView(status=ChatUi.text(this,"Pilih satu HP untuk Menunggu, dan HP lainnya untuk Cari teman.",16));
        ChatUi.button(this,r,"Menunggu teman (2 menit)",()->permission("listen"));
        ChatUi.button(this,r,"Cari teman / HP berpasangan",()->permission("scan"));
        list=new LinearLayout(this);list.setOrientation(LinearLayout.VERTICAL);r.addView(list);
        // render enables this only while the service has a pairing code and this side has not yet
        // accepted.
        approve=ChatUi.button(this,r,"Kode sama — setujui sambungan",()->{if(OfflineService.current!=null)OfflineService.current.acceptPeer();});
        ChatUi.button(this,r,"Putuskan / hentikan Bluetooth Chat",()->{stopService(new Intent(this,OfflineService.class));status.setText("Mode offline dihentikan. Bluetooth HP tidak dimatikan.");});
        ChatUi.button(this,r,"Buka Email Lintasmera · perlu internet",()->Browser.open(this,"https://widget-site.example/email-internal"));
        r.addView(history=ChatUi.text(this,"",16));
        message=new EditText(this);message.setHint("Tulis pesan…");message.setMaxLines(4);
        message.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4000)});r.addView(message);
        // Sends only when the service reports ready, and the box is cleared right after the send
        // call.
        send=ChatUi.button(this,r,"Kirim pesan",()->{OfflineService s=OfflineService.current;if(s!=null&&s.ready){s.sendText(message.getText().toString());message.setText("");}});
        // Request code 91 routes the chosen destination back to onActivityResult, which copies the
        // received file there. The suggested title is the service's receivedName.
        save=ChatUi.button(this,r,"Simpan dokumen lama",()->{OfflineService s=OfflineService.current;if(s!=null&&s.received!=null)startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/octet-stream").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE,s.receivedName),91);});
        ChatUi.button(this,r,"\ud83d\uddd1 Hapus percakapan & dokumen lokal",()->new AlertDialog.Builder(this).setTitle("Hapus dari sesi HP ini?").setMessage("Salinan yang sudah disimpan melalui Simpan dokumen tidak ikut dihapus. Pesan di HP teman tidak berubah.").setNegativeButton("Batal",null).setPositiveButton("Hapus",(d,x)->{if(OfflineService.current!=null)OfflineService.current.clear();message.setText("");}).show());
        ChatUi.button(this,r,"Nada & notifikasi",()->startActivity(new Intent(this,ChatToolsActivity.class)));
        r.addView(ChatUi.text(this,"Cocokkan kode enam digit dengan teman sebelum menyetujui. Jangan membuka dokumen dari orang yang tidak dikenal. Saat layanan dihentikan, percakapan sesi dan dokumen sementara dibersihkan.",13));
        adapter=getSystemService(BluetoothManager.class).getAdapter();render();}
    /**
     * Clearing the static listener stops the service from updating this screen while it is paused,
     * and onResume sets it again.
     */
    @Override public void onPause(){OfflineService.listener=null;super.onPause();}
    @Override public void onResume(){super.onResume();if(PlayMode.restricted(this))return;OfflineService.listener=this::render;render();}
    /**
     * Reads the live service when one exists, locking on its logs list while joining the entries
     * with blank lines. With no service, it empties the history and falls back to lastStatus when
     * that is non-empty.
     */
    void render(){if(status==null)return;OfflineService s=OfflineService.current;if(s!=null){status.setText(s.status);synchronized(s.logs){history.setText(TextUtils.join("\n\n",s.logs));}}else{history.setText("");if(!OfflineService.lastStatus.isEmpty())status.setText(OfflineService.lastStatus);}
        boolean ready=s!=null&&s.ready;approve.setEnabled(s!=null&&!s.code.isEmpty()&&!s.localAccepted);send.setEnabled(ready);save.setEnabled(s!=null&&s.received!=null);}

    /**
     * On API 31 and above the three nearby-device permissions are checked, while older versions
     * need fine location for discovery. Notification permission is added on 33 and above, and
     * request code 80 sends the answer to onRequestPermissionsResult.
     */
    void permission(String action){pending=action;if(adapter==null){ChatUi.error(this,"HP ini tidak menyediakan Bluetooth yang diperlukan.");return;}
        ArrayList<String> wanted=new ArrayList<>();if(Build.VERSION.SDK_INT>=31){for(String p:new String[]{Manifest.permission.BLUETOOTH_CONNECT,Manifest.permission.BLUETOOTH_SCAN,Manifest.permission.BLUETOOTH_ADVERTISE})if(checkSelfPermission(p)!=PackageManager.PERMISSION_GRANTED)wanted.add(p);}else if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED)wanted.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if(Build.VERSION.SDK_INT>=33&&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)wanted.add(Manifest.permission.POST_NOTIFICATIONS);
        if(!wanted.isEmpty())requestPermissions(wanted.toArray(new String[0]),80);else act();}
    /**
     * ChatDevice.identity runs first, so any failure lands in the catches below. If Bluetooth is
     * off, request code 81 brings the flow back here on success.
     */
    void act(){try{ChatDevice.identity(this);if(!adapter.isEnabled()){startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),81);return;}
        // Listening asks to be discoverable for 120 seconds, and the result under code 82 starts
        // the service.
        if(pending.equals("listen")){startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE).putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,120),82);return;}
        // Scanning rebuilds the list from scratch: paired devices first, then each ACTION_FOUND
        // broadcast.
        devices.clear();list.removeAllViews();
        for(BluetoothDevice d:adapter.getBondedDevices())addDevice(d);
        // The flag keeps the receiver from being registered twice across repeated scans and tells
        // onDestroy whether to unregister it.
        if(!registered){IntentFilter f=new IntentFilter(BluetoothDevice.ACTION_FOUND);if(Build.VERSION.SDK_INT>=33)registerReceiver(discovery,f,Context.RECEIVER_EXPORTED);else registerReceiver(discovery,f);registered=true;}
        // Cancelling first restarts any discovery already running. A false return from
        // startDiscovery selects the second status text.
        adapter.cancelDiscovery();boolean ok=adapter.startDiscovery();status.setText(ok?"Mencari HP sekitar. Pilih hanya HP teman yang sedang Menunggu.":"Pencarian belum berjalan. Pada Android lama, nyalakan Lokasi HP untuk pemindaian Bluetooth.");
    }catch(SecurityException e){ChatUi.error(this,"Izin Bluetooth ditolak. Izinkan perangkat sekitar lalu coba kembali.");}catch(Exception e){ChatUi.error(this,e.getMessage()==null?"Izin Bluetooth belum tersedia.":e.getMessage());}}
    final BroadcastReceiver discovery=new BroadcastReceiver(){@Override public void onReceive(Context c,Intent i){if(BluetoothDevice.ACTION_FOUND.equals(i.getAction())){BluetoothDevice d=i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);if(d!=null)addDevice(d);}}};
    /**
     * Devices are keyed by address, so one that is both paired and found gets a single button, and
     * the list stops growing at 40. The label shows the address from index 12: for
     * AA:BB:CC:DD:EE:FF that is EE:FF. A SecurityException from the name or address lookup quietly
     * skips the device.
     */
    void addDevice(BluetoothDevice d){try{String a=d.getAddress();if(devices.containsKey(a)||devices.size()>=40)return;devices.put(a,d);String name=d.getName();
        String who=name==null?"HP Bluetooth":name;ChatUi.button(this,list,who+" · "+a.substring(12),()->new AlertDialog.Builder(this).setTitle("Hubungkan ke HP ini?").setMessage("Pastikan teman membuka Sekitar Offline dan memilih Menunggu. Nama Bluetooth belum membuktikan identitas akun.").setNegativeButton("Batal",null).setPositiveButton("Hubungkan",(x,y)->start(a)).show());}catch(SecurityException e){}}
    /**
     * Only one service session is allowed at a time. A null address starts the service with no
     * address extra, as the listening path does.
     */
    void start(String address){try{if(OfflineService.current!=null){ChatUi.error(this,"Hentikan sambungan sebelumnya dahulu.");return;}Intent i=new Intent(this,OfflineService.class);if(address!=null)i.putExtra("address",address);startForegroundService(i);status.setText("Memulai sambungan Bluetooth…");}catch(Exception e){ChatUi.error(this,"Belum dapat memulai. Periksa izin Bluetooth.");}}
    /**
     * Any denied permission other than notifications stops the flow, while a denied notification
     * permission still lets act run.
     */
    @Override public void onRequestPermissionsResult(int r,String[] p,int[] g){super.onRequestPermissionsResult(r,p,g);if(r==80){for(int i=0;i<g.length;i++)if(g[i]!=PackageManager.PERMISSION_GRANTED&&!p[i].equals(Manifest.permission.POST_NOTIFICATIONS)){ChatUi.error(this,"Izin perangkat sekitar diperlukan. Fitur belum diaktifkan.");return;}act();}}
    /**
     * For the discoverable request, the result code is the granted duration in seconds, so any
     * positive value means the user agreed and a cancel gives zero.
     */
    @Override public void onActivityResult(int r,int c,Intent i){super.onActivityResult(r,c,i);if(r==81&&c==RESULT_OK)act();if(r==82&&c>0)start(null);
        // The file and destination are read on the UI thread, then copied off it in 32 KB chunks.
        // A null output stream counts as a failure, and the outcome returns to the UI through
        // runOnUiThread.
        if(r==91&&c==RESULT_OK&&i!=null&&OfflineService.current!=null){File f=OfflineService.current.received;Uri dest=i.getData();new Thread(()->{try(InputStream in=new FileInputStream(f);OutputStream out=getContentResolver().openOutputStream(dest)){if(out==null)throw new IOException();byte[] b=new byte[32768];int n;while((n=in.read(b))!=-1)out.write(b,0,n);runOnUiThread(()->status.setText("Dokumen disimpan di lokasi pilihan Anda."));}catch(Exception e){runOnUiThread(()->ChatUi.error(this,"Dokumen belum tersimpan. Coba kembali."));}}).start();}}
    /**
     * Discovery is cancelled on exit, and a SecurityException from a missing permission is
     * ignored.
     */
    @Override public void onDestroy(){if(registered)unregisterReceiver(discovery);try{if(adapter!=null)adapter.cancelDiscovery();}catch(SecurityException e){}super.onDestroy();}
}
