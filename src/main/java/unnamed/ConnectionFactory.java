/*
 * Builds a ManagedConnection from a Context and options; any failure is thrown to the caller.
 */
package unnamed;

import android.content.Context;

public interface ConnectionFactory {
    ManagedConnection create(Context context, ConnectionOptions options) throws Exception;
}
