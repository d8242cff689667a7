package io.dcloud.uts.uniOauthWeixin;

public final class R {
	private R() {}
}
