package calvevo.AeroLeap;

public final class BuildConfig {
	public static final String APPLICATION_ID = "calvevo.AeroLeap";
	public static final String BUILD_TYPE = "release";
	public static final String DCLOUDUnionId = "YOUR_DCLOUD_UNION_ID";
	public static final boolean DEBUG = false;
	public static final String UTSComponents = "[{\"delegateClass\":\"uts.sdk.modules.DCloudUniForm.UniInputElementRegister\"},{\"delegateClass\":\"uts.sdk.modules.DCloudUniForm.UniTextareaElementRegister\"},{\"delegateClass\":\"uts.sdk.modules.DCloudUniLoading.UniLoadingElementRegister\"},{\"delegateClass\":\"uts.sdk.modules.DCloudUniCamera.UniCameraElementRegister\"},{\"delegateClass\":\"uts.sdk.modules.DCloudUniMapTencent.UniMapElementRegister\"},{\"delegateClass\":\"uts.sdk.modules.DCloudUniVideo.UniVideoElementRegister\"},{\"delegateClass\":\"uts.sdk.modules.DCloudUniCanvasDom2.UniCanvasElementRegister\"}]";
	public static final String UTSRegisterProviders = "[{\"name\":\"system\",\"service\":\"location\",\"class\":\"uts.sdk.modules.DCloudUniLocationSystem.UniLocationSystemProviderImpl\"},{\"name\":\"tencent\",\"service\":\"location\",\"class\":\"uts.sdk.modules.DCloudUniLocationTencent.UniLocationTencentProviderImpl\"},{\"name\":\"weixin\",\"service\":\"share\",\"class\":\"uts.sdk.modules.DCloudUniShareWeixin.UniShareWeixinProviderImpl\"},{\"name\":\"weixin\",\"service\":\"oauth\",\"class\":\"uts.sdk.modules.DCloudUniOauthWeixin.UniOAuthWeixinProviderImpl\"},{\"name\":\"wxpay\",\"service\":\"payment\",\"class\":\"uts.sdk.modules.DCloudUniPaymentWxpay.UniPaymentWxpayProviderImpl\"}]";
	public static final int VERSION_CODE = 5;
	public static final String VERSION_NAME = "1.0.1";
	public static final String initPrivacyAuthorization = "disagree";
	public static final String[] UTSHooksClassArray = {"uts.sdk.modules.DCloudUniBarcodeScanning.AppHookProxy","uts.sdk.modules.DCloudUniShareWithSystem.ShareWithSystemHook"};
}
