package com.meldefen.drama;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import androidx.core.content.ContextCompat;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** USB transport for the offline cable, as accessory or as host. */
final class UsbLink implements AutoCloseable {
    static final int PORT = 46972;
    private static final String PERMISSION = "com.meldefen.drama.USB_PERMISSION";
    private final Context context; private final UsbManager manager; private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor(); private final Runnable ready; private final int target;
    private final AtomicBoolean opening = new AtomicBoolean(); private UsbMux mux; private ParcelFileDescriptor accessoryFd; private UsbDeviceConnection connection;
    volatile String message = "חברו כבל נתונים ובחרו חיבור USB"; private volatile boolean closed; private volatile boolean permissionPending, desired;
    private final BroadcastReceiver receiver = new BroadcastReceiver() { @Override public void onReceive(Context c, Intent i) {
        if (PERMISSION.equals(i.getAction())) { permissionPending = false; if (!i.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
            desired = false; LanShareService.prefs(context).edit().putBoolean("usb", false).apply(); message = "הרשאת USB לא אושרה"; return; }}
        if (i.getAction().contains("DETACHED")) { disconnect(); message = "הכבל נותק · מחכה לחיבור חוזר"; } else if (desired) connect(); }};
    private void health() { if (closed) return; if (desired && !permissionPending && (mux == null || mux.closed)) connect(); main.postDelayed(this::health, 3000); }

    UsbLink(Context context, int localPort, Runnable ready) { this.context = context; target = localPort; this.ready = ready;
        manager = context.getSystemService(UsbManager.class); IntentFilter f = new IntentFilter(PERMISSION);
        f.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED); f.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        f.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED); f.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        ContextCompat.registerReceiver(context, receiver, f, ContextCompat.RECEIVER_NOT_EXPORTED);
        desired = LanShareService.prefs(context).getBoolean("usb", false); if (desired) connect(); main.postDelayed(this::health, 3000); }

    boolean connected() { return mux != null && mux.ready && !mux.closed; }
    void connect() { desired = true; LanShareService.prefs(context).edit().putBoolean("usb", true).apply();
        if (closed || connected() || permissionPending || !opening.compareAndSet(false, true)) return;
        worker.execute(() -> { try {
            UsbAccessory[] accessories = manager.getAccessoryList();
            if (accessories != null) for (UsbAccessory accessory : accessories)
                if ("TammarsDramas".equals(accessory.getManufacturer()) && "LibraryLink".equals(accessory.getModel())) {
                    if (!manager.hasPermission(accessory)) { permissionPending = true; manager.requestPermission(accessory, permission()); message = "אשרו את חיבור ה-USB במכשיר"; return; }
                    openAccessory(accessory); return; }
            for (UsbDevice d : manager.getDeviceList().values()) if (d.getVendorId() == 0x04e8 || d.getVendorId() == 0x18d1) {
                if (!manager.hasPermission(d)) { permissionPending = true; manager.requestPermission(d, permission()); message = "אשרו גישה למכשיר USB"; return; }
                openHost(d); return; }
            message = "ממתין למכשיר בכבל. בין טלפונים ייתכן שצריך להחליף את הצד ששולט ב-USB.";
        } catch (Exception e) { disconnect(); message = "USB: " + e.getMessage(); } finally { opening.set(false); } }); }

    private PendingIntent permission() { return PendingIntent.getBroadcast(context, 63, new Intent(PERMISSION).setPackage(context.getPackageName()),
            PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0)); }

    private void start(InputStream in, OutputStream out, boolean phoneInitiator) throws Exception {
        message = "מאמת את האפליקציה בקצה הכבל…"; mux = new UsbMux(in, out, target, phoneInitiator, () -> { message = "מחובר בכבל USB"; ready.run(); }); mux.start(PORT); }
    private void openAccessory(UsbAccessory accessory) throws Exception { disconnect(); accessoryFd = manager.openAccessory(accessory); if (accessoryFd == null) throw new IOException("לא ניתן לפתוח את הכבל");
        start(new FileInputStream(accessoryFd.getFileDescriptor()), new FileOutputStream(accessoryFd.getFileDescriptor()), false); }

    private void openHost(UsbDevice d) throws Exception { disconnect(); connection = manager.openDevice(d); if (connection == null) throw new IOException("לא ניתן לפתוח את המכשיר");
        // The other device is already in accessory mode: talk over its bulk endpoints.
        UsbInterface bulk = null; UsbEndpoint in = null, out = null;
        if (d.getVendorId() == 0x18d1 && d.getProductId() >= 0x2d00 && d.getProductId() <= 0x2d05) {
            for (int j = 0; j < d.getInterfaceCount(); j++) { UsbInterface i = d.getInterface(j); UsbEndpoint bulkIn = null, bulkOut = null;
                for (int k = 0; k < i.getEndpointCount(); k++) { UsbEndpoint e = i.getEndpoint(k); if (e.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) { if (e.getDirection() == UsbConstants.USB_DIR_IN) bulkIn = e; else bulkOut = e; } }
                if (bulkIn != null && bulkOut != null) { bulk = i; in = bulkIn; out = bulkOut; break; } }
            if (bulk == null || !connection.claimInterface(bulk, true)) throw new IOException("לא נמצאו ערוצי USB מתאימים");
            UsbDeviceConnection c = connection; UsbEndpoint inEp = in, outEp = out;
            start(new InputStream() { private boolean ended; @Override public void close() { ended = true; } @Override public int read() throws IOException { byte[] b = new byte[1]; return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff; }
                @Override public int read(byte[] b, int o, int n) throws IOException { while (!closed && !ended) { int r = c.bulkTransfer(inEp, b, o, Math.min(n, 16384), 1000); if (r > 0) return r; } throw new IOException("USB disconnected"); } },
                new OutputStream() { @Override public void write(int b) throws IOException { write(new byte[]{(byte) b}); }
                    @Override public void write(byte[] b, int o, int n) throws IOException { while (n > 0) { int r = c.bulkTransfer(outEp, b, o, Math.min(n, 16384), 5000); if (r <= 0) throw new IOException("USB write failed"); o += r; n -= r; } } }, true);
            return; }
        byte[] version = new byte[2]; if (connection.controlTransfer(0xc0, 51, 0, 0, version, version.length, 2000) != 2 || version[0] == 0 && version[1] == 0) throw new IOException("המכשיר אינו תומך ב-Android Open Accessory");
        String[] strings = {"TammarsDramas", "LibraryLink", "Offline library cable", "1", "https://offline-library.example/android", "meldefen-library"};
        for (int i = 0; i < strings.length; i++) { byte[] b = (strings[i] + '\u0000').getBytes(StandardCharsets.UTF_8); if (connection.controlTransfer(0x40, 52, 0, i, b, b.length, 2000) < 0) throw new IOException("USB setup failed"); }
        // Ask the other device to restart in accessory mode; it reappears as a new USB device.
        connection.controlTransfer(0x40, 53, 0, 0, null, 0, 2000);
        connection.close(); connection = null; message = "ממתין לפתיחת האפליקציה במכשיר השני…"; main.postDelayed(this::connect, 1800); }

    private void disconnect() { if (mux != null) mux.close(); mux = null;
        if (connection != null) connection.close(); connection = null; try { if (accessoryFd != null) accessoryFd.close(); } catch (Exception ignored) {} accessoryFd = null; }
    @Override public void close() { closed = true; main.removeCallbacksAndMessages(null); disconnect(); try { context.unregisterReceiver(receiver); } catch (Exception ignored) {} worker.shutdownNow(); }
}
