/*
 * Stand-in for the native libiconv that ZBar's Android runtime ships beside its own JNI library.
 * BarScanFragment loads it before it uses the scanner; the ZBar replacement in stubs/java is pure
 * Java and converts no text, so this library only has to load. The build compiles it into
 * target/native/libiconv.so, which is on java.library.path for the tests and the start.
 */
#define JNI_VERSION_1_6 0x00010006

int JNI_OnLoad(void *vm, void *reserved) {
    (void) vm;
    (void) reserved;
    return JNI_VERSION_1_6;
}
