package com.google.a.a.b.a.a.b.a;

import android.content.Context;

/**
 * Stand-in for the Google sign-in credential that cloud mode asks for; the sign-in service is not
 * rebuilt, and this credential signs nobody in.
 */
public class a {
    public static a a(Context context, String audience) {
        // The context and audience are ignored.
        return new a();
    }
}
