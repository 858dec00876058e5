package com.calvania.pendo;

import android.content.Context;

import com.bumptech.glide.d_2;
import com.bumptech.glide.load.o.j_2;
import com.bumptech.glide.o.a;
import com.bumptech.glide.q.h_2;
import com.bumptech.glide.r.b;

public final class PendoGlideModule extends a {
    /**
     * The time is cast to short, keeping only its low 16 bits: 70000 ms becomes 4464.
     */
    @Override
    public void b(Context context, d_2 builder) {
        super.b(context, builder);
        // Request options signed with the current time; the result is not used
        ((h_2) new h_2().e(j_2.a_4))
                .M(new b((short) (int) System.currentTimeMillis()));
    }
}
