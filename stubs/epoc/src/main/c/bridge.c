/*
 * Stand-in for the EPOC device's native libraries (jetel, jnievents, jdatagram, jaddressbook,
 * jcalendar, jpower, jcomm, jhttps): one generic JNI bridge. At load it registers every native
 * method of the project's classes, as listed by epoc.Host, with a libffi closure that boxes the
 * arguments, calls epoc.Host.invoke(Method, Object self, Object[] args) and unboxes the result.
 * An exception thrown by the stand-in stays pending, so the native method throws it.
 */
#include <jni.h>
#include <ffi.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* One registered native: its reflected method and the types of its arguments and result. */
typedef struct {
    jobject method;
    int isStatic;
    int argc;
    char types[256];
    char result;
    ffi_cif cif;
    ffi_type *argTypes[258];
} Native;

static jclass hostClass;
static jclass objectClass;
static jmethodID invokeMethod;

/* Box and unbox tables, one entry per primitive type. */
static const char *primitives = "ZBCSIJFD";
static const char *wrappers[] = { "java/lang/Boolean", "java/lang/Byte", "java/lang/Character",
    "java/lang/Short", "java/lang/Integer", "java/lang/Long", "java/lang/Float", "java/lang/Double" };
static const char *unboxNames[] = { "booleanValue", "byteValue", "charValue", "shortValue",
    "intValue", "longValue", "floatValue", "doubleValue" };
static jclass wrapperClasses[8];
static jmethodID valueOfMethods[8];
static jmethodID unboxMethods[8];

static ffi_type *ffiType(char aType)
{
    switch (aType) {
    case 'Z': return &ffi_type_uint8;
    case 'B': return &ffi_type_sint8;
    case 'C': return &ffi_type_uint16;
    case 'S': return &ffi_type_sint16;
    case 'I': return &ffi_type_sint32;
    case 'J': return &ffi_type_sint64;
    case 'F': return &ffi_type_float;
    case 'D': return &ffi_type_double;
    case 'V': return &ffi_type_void;
    default: return &ffi_type_pointer;
    }
}

/* Reads a JNI signature into one type letter per argument ('L' for any reference). */
static char parseSignature(const char *aSignature, char *aTypes, int *aCount)
{
    const char *p = aSignature + 1;
    int n = 0;
    while (*p != ')') {
        if (*p == '[' || *p == 'L') {
            while (*p == '[') p++;
            if (*p == 'L') p = strchr(p, ';');
            aTypes[n++] = 'L';
        } else {
            aTypes[n++] = *p;
        }
        p++;
    }
    *aCount = n;
    return (p[1] == '[') ? 'L' : p[1];
}

static void handler(ffi_cif *aCif, void *aResult, void **aArgs, void *aData)
{
    Native *native = (Native *) aData;
    JNIEnv *env = *(JNIEnv **) aArgs[0];
    jobject self = native->isStatic ? NULL : *(jobject *) aArgs[1];
    jobjectArray args = (*env)->NewObjectArray(env, native->argc, objectClass, NULL);
    for (int i = 0; i < native->argc; i++) {
        void *arg = aArgs[i + 2];
        char type = native->types[i];
        jobject value;
        if (type == 'L') {
            value = *(jobject *) arg;
        } else {
            int k = strchr(primitives, type) - primitives;
            jvalue v;
            switch (type) {
            case 'Z': v.z = *(jboolean *) arg; break;
            case 'B': v.b = *(jbyte *) arg; break;
            case 'C': v.c = *(jchar *) arg; break;
            case 'S': v.s = *(jshort *) arg; break;
            case 'I': v.i = *(jint *) arg; break;
            case 'J': v.j = *(jlong *) arg; break;
            case 'F': v.f = *(jfloat *) arg; break;
            default: v.d = *(jdouble *) arg; break;
            }
            value = (*env)->CallStaticObjectMethodA(env, wrapperClasses[k], valueOfMethods[k], &v);
        }
        (*env)->SetObjectArrayElement(env, args, i, value);
    }
    jobject result = (*env)->CallStaticObjectMethod(env, hostClass, invokeMethod, native->method, self, args);
    char type = native->result;
    if (type == 'V') return;
    if ((*env)->ExceptionCheck(env) || (result == NULL && type != 'L')) {
        if (type == 'J') *(jlong *) aResult = 0;
        else if (type == 'F') *(jfloat *) aResult = 0;
        else if (type == 'D') *(jdouble *) aResult = 0;
        else if (type == 'L') *(jobject *) aResult = NULL;
        else *(ffi_arg *) aResult = 0;
        return;
    }
    int k = (type == 'L') ? -1 : (int) (strchr(primitives, type) - primitives);
    switch (type) {
    case 'L': *(jobject *) aResult = result; break;
    case 'Z': *(ffi_arg *) aResult = (*env)->CallBooleanMethod(env, result, unboxMethods[k]); break;
    case 'B': *(ffi_sarg *) aResult = (*env)->CallByteMethod(env, result, unboxMethods[k]); break;
    case 'C': *(ffi_arg *) aResult = (*env)->CallCharMethod(env, result, unboxMethods[k]); break;
    case 'S': *(ffi_sarg *) aResult = (*env)->CallShortMethod(env, result, unboxMethods[k]); break;
    case 'I': *(ffi_sarg *) aResult = (*env)->CallIntMethod(env, result, unboxMethods[k]); break;
    case 'J': *(jlong *) aResult = (*env)->CallLongMethod(env, result, unboxMethods[k]); break;
    case 'F': *(jfloat *) aResult = (*env)->CallFloatMethod(env, result, unboxMethods[k]); break;
    case 'D': *(jdouble *) aResult = (*env)->CallDoubleMethod(env, result, unboxMethods[k]); break;
    }
}

/* Registers one native method, reflected as aMethod, with a closure that calls the host. */
static int registerNative(JNIEnv *env, jobject aMethod)
{
    jmethodID describe = (*env)->GetStaticMethodID(env, hostClass, "describe",
        "(Ljava/lang/reflect/Method;)[Ljava/lang/String;");
    jobjectArray parts = (*env)->CallStaticObjectMethod(env, hostClass, describe, aMethod);
    jstring jname = (*env)->GetObjectArrayElement(env, parts, 0);
    jstring jsig = (*env)->GetObjectArrayElement(env, parts, 1);
    jstring jstatic = (*env)->GetObjectArrayElement(env, parts, 2);
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    const char *sig = (*env)->GetStringUTFChars(env, jsig, NULL);

    Native *native = calloc(1, sizeof(Native));
    native->method = (*env)->NewGlobalRef(env, aMethod);
    native->isStatic = (jstatic != NULL);
    native->result = parseSignature(sig, native->types, &native->argc);
    native->argTypes[0] = &ffi_type_pointer;
    native->argTypes[1] = &ffi_type_pointer;
    for (int i = 0; i < native->argc; i++) native->argTypes[i + 2] = ffiType(native->types[i]);
    void *code;
    ffi_closure *closure = ffi_closure_alloc(sizeof(ffi_closure), &code);
    int ok = closure != NULL
        && ffi_prep_cif(&native->cif, FFI_DEFAULT_ABI, native->argc + 2, ffiType(native->result), native->argTypes) == FFI_OK
        && ffi_prep_closure_loc(closure, &native->cif, handler, native, code) == FFI_OK;
    if (ok) {
        JNINativeMethod entry = { (char *) name, (char *) sig, code };
        jclass owner = (*env)->CallObjectMethod(env, aMethod,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, aMethod), "getDeclaringClass", "()Ljava/lang/Class;"));
        ok = (*env)->RegisterNatives(env, owner, &entry, 1) == 0;
    }
    (*env)->ReleaseStringUTFChars(env, jname, name);
    (*env)->ReleaseStringUTFChars(env, jsig, sig);
    return ok;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_8) != JNI_OK) return JNI_ERR;
    jclass host = (*env)->FindClass(env, "epoc/Host");
    if (host == NULL) return JNI_ERR;
    hostClass = (*env)->NewGlobalRef(env, host);
    objectClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/Object"));
    invokeMethod = (*env)->GetStaticMethodID(env, hostClass, "invoke",
        "(Ljava/lang/reflect/Method;Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;");
    for (int k = 0; k < 8; k++) {
        char sig[32];
        wrapperClasses[k] = (*env)->NewGlobalRef(env, (*env)->FindClass(env, wrappers[k]));
        snprintf(sig, sizeof sig, "(%c)L%s;", primitives[k], wrappers[k]);
        valueOfMethods[k] = (*env)->GetStaticMethodID(env, wrapperClasses[k], "valueOf", sig);
        snprintf(sig, sizeof sig, "()%c", primitives[k]);
        unboxMethods[k] = (*env)->GetMethodID(env, wrapperClasses[k], unboxNames[k], sig);
    }
    jmethodID natives = (*env)->GetStaticMethodID(env, hostClass, "natives", "()[Ljava/lang/reflect/Method;");
    jobjectArray methods = (*env)->CallStaticObjectMethod(env, hostClass, natives);
    if (methods == NULL) return JNI_ERR;
    jsize count = (*env)->GetArrayLength(env, methods);
    for (jsize i = 0; i < count; i++) {
        (*env)->PushLocalFrame(env, 32);
        int ok = registerNative(env, (*env)->GetObjectArrayElement(env, methods, i));
        (*env)->PopLocalFrame(env, NULL);
        if (!ok) return JNI_ERR;
    }
    return JNI_VERSION_1_8;
}
