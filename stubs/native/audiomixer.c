/* PLACEHOLDER [F] */
#include <jni.h>
