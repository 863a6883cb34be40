// Stand-in for the start call of a bundled third-party SDK that no registry serves. It lets the
// app's code run here and does nothing.
package com.asdjfoia.sdfas.gsclko;

import android.content.Context;

public class huczw {
    public static void w(Context context) {
    }
}
