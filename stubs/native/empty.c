/* Stand-in for the FMOD native libraries (libfmod.so, libfmodstudio.so): empty, only loaded. */
