package io.dcloud.uts.uniOpenLocation;

public final class R {
	private R() {}
}
