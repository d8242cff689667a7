package uts.sdk.modules.aeropathControllerTelemetry;

public final class R {
	private R() {}
}
