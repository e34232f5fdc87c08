/*
 * Holds the service base address and the names of the remote methods the app calls, all as string
 * constants. WS_ADDR is read from the fenvoro.ws system property once, when the class is first
 * loaded, and falls back to a built-in default. Setting the property after that has no effect on
 * the value. The other constants are names only: callers such as WorkModeActivity pass one to
 * MyApp.post along with a tag and a parameter map. The class itself does no networking.
 */
package com.fenvoro.android.utils;

/**
 * The values are the exact strings callers send, so keep them character for character when
 * renaming the Java constants. Several get and set pairs differ only in prefix and letter case,
 * such as GET_POS_CLOCK and SET_POS_CLOCK, so keep that case as written. The upload-interval pair
 * works in seconds: WorkModeActivity sends SET_GPS_INTERVAL with minutes times 60 and reads
 * GET_GPS_INTERVAL back as seconds. Every member is a static final constant, and the class holds
 * no instance state.
 */
public class HttpConfig {
	
	// The "fenvoro.ws" system property points the app at another service, e.g. the stand-in on this machine.
	public static final String WS_ADDR = System.getProperty("fenvoro.ws", "http://api.example/Services/UserServer.asmx/");
	
	// 手表定位
	public static final String WATCH_LOCATE_CMD = "HandGPS";
	
	// 获取身份信息
	public static final String GET_USERINFO = "GetMemberInfo";
	
	// 获取最新位置
	public static final String GET_LOCATION = "GetLoactionLastNyTsn";
	
	// 获取轨迹信息
	public static final String GET_ROUTE = "GetTrajectoryLocation";

	// 修改身份信息
	public static final String SET_USERINFO = "UpdateMember";
	
	// 修改密码
	public static final String UPDATE_PASSWORD = "UpdatePassword";
	
	// 检查APK是否需要更新
	public static final String APK_CHECK_UPDATE = "ApkCheckUpdate";
	
	// 获取APK产品信息
	public static final String GET_PRODUCT_TYPE = "GetProductTypeByName";
	
	// 关机
	public static final String TURNOFF_WATCH = "SetCloseWatch";
	
	// 恢复出厂设置
	public static final String RESET_ALL = "ResetBytsn";
	
	// 修改监护人手机号
	public static final String SAVE_GUARDIAN = "NewsSOSPhone";
	
	// 获取监护人手机号
	public static final String GET_GUARDIAN = "GetSosByTSN";
	
	// 保存监护人名字
	public static final String SAVE_GUARDIAN_NAME = "SetSosName";
	
	// 获取监护人名字
	public static final String GET_GUARDIAN_NAME = "GetSosName";
	
	// 获取手表手机号
	public static final String GET_WATCH_PHONE = "GetWatchPhone";
	
	// 设置手表手机号
	public static final String SET_WATCH_PHONE = "SetWatchPhone";
	
	// 获取头像信息
	public static final String GET_AUDIO = "GetAudio";
	
	// 提交头像信息
	public static final String UP_AUDIO = "UpAudio";
	
	// 获取联系人头像信息
	public static final String GET_FLOWER = "GetFlower";
	
	// 上传联系人头像信息
	public static final String SET_FLOWER = "SetFlower";

	// 设定上传求助信号时间间隔(秒)
	public static final String SET_GPS_INTERVAL = "UpdateUploadingIntervalByTSN";

	// 获取上传求助信号时间间隔(秒)
	public static final String GET_GPS_INTERVAL = "GetUploadingIntervalByTSN";

	// 获取活动区域
	public static final String GET_SAFEZONE = "GetRailBytsn";
	
	// 设置活动区域
	public static final String SAVE_SAFEZONE = "InsertRail";
	
	// 设置接听方式
	public static final String SET_TALKMODE = "SetCallingPatterns";
	
	// 删除联系人
	public static final String DELETE_TERMINAL_RELATION = "DeleteTerminalRelation";
	
	// 添加家庭成员的关联
	public static final String SET_TERMINAL_RELATION = "SetTerminalRelation";
	
	// 获取家庭成员关系
	public static final String GET_TERMINAL_RELATION = "GetTerminalRelationList";
	
	// 删除轨迹
	public static final String DELETE_ROUTE = "DeleteTrack";
	
	// 设定工作模式
	public static final String SET_WORKMODE = "SetWorkingMode";
	
	// 获取当前模式
	public static final String GET_MODES = "GettTerminalDetailState";
	
	// 获取当前电量
	public static final String GET_BATTERY = "GetBatteryBytsn";
	
	// 获取白名单
	public static final String GET_WHITELIST = "GetWhiteList";

	// 设置白名单
	public static final String SET_WHITELIST = "SetWhiteList";
	
	// 获取白名单名称
	public static final String GET_WHITELIST_NAME = "GetWhiteListName";
	
	// 设置白名单名称
	public static final String SET_WHITELIST_NAME = "SetWhiteListName";
	
	// 设置闹钟
	public static final String SET_CLOCK = "SetClook";
	
	// 获取闹钟
	public static final String GET_CLOCK = "GetClook";
	
	// 获取计步设置
	public static final String GET_POS_CLOCK = "GetPosNock";
	
	// 设置计步设置
	public static final String SET_POS_CLOCK = "SETPosNock";
	
	// 获取上传心率采样间隔
	public static final String GET_HEART_TIME = "GetHearTime";
	
	// 设置上传心率采样间隔
	public static final String SET_HEART_TIME = "SETHearTime";
	
	// 获取上传位置间隔
	public static final String GET_POS_TIME = "GetPosGpsTime";
	
	// 设置上传位置间隔
	public static final String SET_POS_TIME = "SetPosGpsTime";
	
	// 设置监控报警推送开关
	public static final String SET_ALARM_PUSH = "SetAlarmPush";
	
	// 获取电子围栏报警开关状态
	public static final String GET_SAFEZONE_ALARMSTATUS = "GetRailStateBytsn";
	
	// 设置电子围栏报警开关
	public static final String UPDATE_SAFEZONE_ALARM = "UpdateRailStateBytsn";

	// 获取本端中的断连开关状态
	public static final String GET_BT_STATUS = "GetBluetooth";
	
	// 设置本端中的断连开关
	public static final String SET_BT_STATUS = "setBluetooth";
	
	// 获取防丢提醒
	public static final String GET_ANTIDROP = "GetBluetoothAropAlarm";
	
	// 设置防丢提醒
	public static final String SET_ANTIDROP = "setBluetoothAropAlarm";
	
	// 读取信息记录
	public static final String GET_MESSAGE = "GetAlarm4MNewForIOSInfoList";
	
	// 切换电话短信查看开关
	public static final String SET_PHONE_MSG = "SetPhoneMessageShow";
	
	// 读取学习提醒方式开关
	public static final String GET_STUDY_SWITCH = "GetSleepTimeSwitch";
	
	// 设置学习提醒方式开关
	public static final String SET_STUDY_SWITCH = "SetSleepTimeSwitch";
	
	// 获取学习提醒时间
	public static final String GET_SLEEP_TIME = "GetSleepTime";
	
	// 设置学习提醒时间
	public static final String SET_SLEEP_TIME = "SetSleepTime";

	// 发送短信
	public static final String SEND_SMS = "SetPhoneMessage";
}
