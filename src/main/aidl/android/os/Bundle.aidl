package android.os;

// The framework's Bundle, declared for aidl (which has no framework declarations here).
parcelable Bundle;
