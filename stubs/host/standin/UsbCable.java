package standin;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a USB cable to another phone that runs the app, for Robolectric's UsbManager
 * (a shadow, given with @Config(shadows = UsbCable.class)): {@link #attach} offers the accessory
 * that phone announces, whose descriptor is one end of a connected pair of Unix sockets; the
 * caller holds the other end. Both ends are plain descriptors, read and written at once as a
 * cable is; reaching them needs --add-opens java.base/sun.nio.ch.
 */
@Implements(UsbManager.class)
public class UsbCable extends ShadowUsbManager {
    private static SocketChannel[] ends;
    private static ParcelFileDescriptor phoneEnd;

    private static ParcelFileDescriptor descriptor(SocketChannel end) throws Exception {
        Field fd = end.getClass().getDeclaredField("fd");
        fd.setAccessible(true);
        return new ParcelFileDescriptor((FileDescriptor) fd.get(end));
    }

    /** Returns the other phone's end of the cable. */
    public static ParcelFileDescriptor attach(UsbManager manager) throws Exception {
        Path path = Files.createTempDirectory("usb").resolve("cable");
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(path));
            SocketChannel ours = SocketChannel.open(UnixDomainSocketAddress.of(path));
            ends = new SocketChannel[]{ours, server.accept()};
            phoneEnd = descriptor(ours);
        }
        UsbAccessory accessory = new UsbAccessory("TammarsDramas", "LibraryLink", "Offline library cable", "1",
            "https://offline-library.example/android", "meldefen-library");
        shadowOf(manager).setAttachedUsbAccessory(accessory);
        shadowOf(manager).grantPermission(accessory);
        return descriptor(ends[1]);
    }

    @Implementation protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) { return phoneEnd; }
}
