/*
 * Stand-in for the card-reader maker's audio-jack reader internals (the maker's SDK can't be had here): only the
 * members the com.bbpos.audiodecoder files use, so that they compile. Nothing in the tree starts the audio reader.
 * With EmvSwipeController.modePart it spells the cipher TripleDesCipher builds: DESede/ECB/NoPa + dding.
 */
package com.bbpos.audiodecoder;

final class CipherConfig {

    static byte[] algorithmPart = "DESede".getBytes();
}
