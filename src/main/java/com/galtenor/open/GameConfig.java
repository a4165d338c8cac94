package com.galtenor.open;

public class GameConfig {
	
	public static final int MSG_UPDATE_PROGRESS = 11;
	public static final int ACTION_DL_START = 1;
	public static final int ACTION_DL_FINISH = 2;
	public static final int ACTION_DL_PROGRESS = 3;

	public static final int MSG_EXIT_GAME = 4;
	public static final int MSG_SHOW_TIPS = 3;
	public static final int MSG_DOWNLOAD_APK = 5;
	public static final int ALARM_ID_CHK_DLOADCOMP = 5;
	public static final int ALARM_ID_CHK_NEWVER = 6;
	public static final int MSG_NOT_ENOUGH_SPACE = 20;//磁盘空间不足
	public static final int MSG_START_AFTER_PLATFORM_UPDATE = 21;//平台更新完毕后启动相应的进程
	public static final int MSG_FIRST_START_PROGRESS = 22;
	public static final int MSG_FIRST_START_PROGRESS_STOP = 23;
	public static final int MSG_SHOW_NO_NETWORK = 24;//网络连接不可用
	public static final int MSG_SHOW_ERR_CONN_SVR = 25;//服务器连接异常
	public static final int MSG_DELAY_START_SERVICE = 26;//延迟启动服务
	public static final int MSG_DELAY_FINISH = 27;//退出界面
	public static final int MSG_SHOW_LOADING = 28;//显示进度条
	public static final int MSG_CHK_DOMAIN = 29;//检查域名
	
	public static final String CFG_SUFFIX=".cfg";
	public static final String APK_SUFFIX=".jar";
	
	public static final String OPEN_URL="http://ver.ota.otavendor.example";
	
	public static final String DOMAIN_URL = "http://backup.ota.gameportal.example/getdomain.php";
	
	//大厅游戏代号 20000
	public static final String DEF_GAMEID="20000";
}
