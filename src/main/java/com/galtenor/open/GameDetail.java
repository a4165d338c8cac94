package com.galtenor.open;

import java.io.Serializable;

public class GameDetail implements Serializable{
	public String gameId;
	public String gameName;
	public String gameLib;
	public String url;
	public String savePath;
	public String cfgPath;
	public long size;
	public String version;
	public String level;
	public String metaVersion;
	public boolean patch;
	public String omd5;
	public String nmd5;
	public String dmd5;
	public boolean autodl;
	public String forceUpdate;
	//下载状态标记
	public int downloadStatus;
	public int flag;
	public int downloadType;
	//玩游戏时间
	public int gameTime;
	
	public GameDetail(String gameId, String gameLib,
			String gameName, String url, String savePath, String cfgPath,
			int size, String version, String level, String meta, String forceUpdate) {
		this.gameId = gameId;
		this.gameLib = gameLib;
		this.gameName = gameName;
		this.url = url;
		this.savePath = savePath;
		this.cfgPath = cfgPath;
		this.size = size;
		this.version = version;
		this.level=level;
		this.metaVersion = meta;
		this.forceUpdate = forceUpdate;
		this.autodl=false;
		this.flag = 0;
	}
	
	public GameDetail(String gameId, String gameLib,
			String gameName, String url, String savePath, String cfgPath,
			long size, String version, String level,String meta,
			String forceUpdate,boolean patch, String omd5, String nmd5, String dmd5,boolean auto, int flag) {
		this.gameId = gameId;
		this.gameLib = gameLib;
		this.gameName = gameName;
		this.url = url;
		this.savePath = savePath;
		this.cfgPath = cfgPath;
		this.size = size;
		this.version = version;
		this.level=level;
		this.metaVersion = meta;
		this.forceUpdate = forceUpdate;
		this.patch=patch;
		this.omd5=omd5;
		this.nmd5=nmd5;
		this.dmd5=dmd5;
		this.autodl=auto;
		this.flag = flag;
	}
	
	public GameDetail(String gameId, String version, String level, String metaVersion, String gameName, String gameLib, int type) {
		this.gameId = gameId;
		this.version = version;
		this.level = level;
		this.metaVersion = metaVersion;
		this.gameName = gameName;
		this.gameLib = gameLib;
		this.flag = type;
	}
	
	public void setDownloadStatus(int status) {
		downloadStatus = status;
	}
	
	public void setGameTime(int time) {
		gameTime = time;
	}
}
