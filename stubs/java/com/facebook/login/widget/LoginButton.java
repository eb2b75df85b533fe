/*
 * Stand-in for the Facebook SDK's com.facebook.login.widget.LoginButton (facebook-login). Its
 * SDK is an aar that needs Google-only packages, so it is not used here. The sign-in screens
 * only declare a field of this type; it is a plain framework Button.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A plain Button: a click starts no Facebook login, unlike the SDK's.
 */
public class LoginButton extends Button {

    public LoginButton(Context context) {
        super(context);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
