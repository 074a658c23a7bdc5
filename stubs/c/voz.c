/* Stand-in da biblioteca de voz (libvoz): esqueleto. */
#include <jni.h>
#include <stdio.h>
