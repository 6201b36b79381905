package com.velrelor.common;

public class BuildOption {
	public enum ProductType {
		PREMIUM,		// 有料版
		TRIAL,			// 試用版
		FREE,			// 無料版
	}
	public enum DeviceType {
		SMARTPHONE,		// スマートフォン
		TABLET,			// タブレット
	}
	public enum DeviceVendor {
		NONE,			// 対象デバイスメーカー指定なし
		ONKYO,			// ONKYO製デバイス
		AMAZON,			// Amazon製デバイス
		SAMSUNG,		// SAMSUNG製デバイス
		LG,				// LG製デバイス
	}
	public enum DeviceName {
		NONE,			// 対象デバイス機種指定なし
		KINDLEFIRE,		// KindleFire
	}
	public enum MarketType {
		NONE,			// 対象マーケット指定なし
		AU,				// auマーケット配布版
		AU_SMARTPASS,	// auマーケットスマートパス提供版
		AMAZON,			// amazonストア配布版
	}

	// 共通ビルド設定
	public static final boolean DEVELOP_MODE = false;			// 開発モード
	public static final boolean VALID_ENGLISH_MODE = false;		// 英語入力モードのみ有効

	// 製品種別ビルド設定
	public static final ProductType PRODUCT_TYPE = ProductType.PREMIUM;		// 製品種別
	public static final DeviceType DEVICE_TYPE = DeviceType.TABLET;			// デバイスタイプ
	public static final DeviceVendor DEVICE_VENDOR = DeviceVendor.NONE;		// デバイスメーカー種別
	public static final DeviceName DEVICE_NAME = DeviceName.NONE;			// デバイス機種種別
	public static final MarketType MARKET_TYPE = MarketType.NONE;			// マーケット種別
	public static final boolean FOR_ENTERPRISE = true;						// 出荷用アプリ
	public static final boolean KEYBOARD_CONVERSION_MODE = true;			// キーボード変換モード対応

	public static final String PRODUCT_NAME = "AndroidT-Edit-J-P";

	// アプリパッケージ名
	public static final String APP_PACKAGE_NAME = "com.velrelor.mazectabproduct";

	// ライセンスキー設定画面関連設定
	public static final boolean ENABLE_LICENSE_CODE = true;					// ライセンスキーコード機能の組み込み
}
