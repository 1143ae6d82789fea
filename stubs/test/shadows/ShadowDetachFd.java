package shadows;

import android.os.ParcelFileDescriptor;
import android.util.CloseGuard;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

/**
 * Adds ParcelFileDescriptor.detachFd, which Robolectric's shadow lacks: it hands out the number of
 * the descriptor and gives up its ownership, so the descriptor is no longer closed through it.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowDetachFd extends ShadowParcelFileDescriptor {
    @RealObject
    private ParcelFileDescriptor real;

    /**
     * Unlike Android's detachFd, which throws IllegalStateException once the descriptor is closed,
     * this stub has no such check.
     */
    @Implementation
    protected int detachFd() {
        ReflectionHelpers.<CloseGuard>getField(real, "mGuard").close();
        FileDescriptor descriptor = ReflectionHelpers.getField(real, "mFd");
        return ReflectionHelpers.getField(descriptor, "fd");
    }
}
