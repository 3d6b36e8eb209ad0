package com.example.lightmx

/** Thrown when a video or the device's decoder uses something StudioVideoSequence cannot read. */
class StudioSequenceUnsupported(message: String) : RuntimeException(message)
