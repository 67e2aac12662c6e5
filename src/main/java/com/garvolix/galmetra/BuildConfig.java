package com.garvolix.galmetra;

public final class BuildConfig {
}
