/*
 * Declares an empty class that has no fields, methods or constructor parameters.
 */
package com.lorrivik.receiver.decode.audio

class PCMFrameExternalSyntheticBackport0
