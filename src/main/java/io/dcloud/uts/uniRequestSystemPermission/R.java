package io.dcloud.uts.uniRequestSystemPermission;

public final class R {
	private R() {}
}
