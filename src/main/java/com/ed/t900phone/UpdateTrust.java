/*
 * Base64 X.509 EC public key that update manifest signatures must match.
 */
package com.ed.t900phone;

final class UpdateTrust {
    static final String PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEU1Osgz1+bgpKz0yu0tx4cvviCggErGOGLsnWNHJTLcUtiqKA5S1P8EDwFbM/s1p9RU5nDQCbIOtOJEZXXHLLDA==";
}
