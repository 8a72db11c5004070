package com.google.android.gms.drive;

import com.google.android.gms.common.api.Scope;

/** Stand-in for the Drive API (not served): only its app-folder scope is used. */
public class Drive {
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");
}
