package uts.sdk.modules.uniBluetoothPermission;

public final class R {
	private R() {}
}
