/*
 * Charges through an HTTP payment service once the game has reported its download and the player
 * has an online login. pay picks a path from loggedIn, downloaded and the age of loginTime. A
 * fresh session pays directly, a stale one logs in again first, and an undownloaded state reports
 * the download, logs in and then pays. Every request goes through httpRequest, which runs the
 * shared static netWork on a new thread and polls its state while showing a wait message. save and
 * load persist userId, loginTime and downloaded, so a restart can skip the download report.
 */
package com.belranex.t11;

import com.belranex.t11.net.XNetWork;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class X6NetMessage extends XMessage{

	public X6NetMessage()
	
	{
		// netWork is static, so each new instance replaces the connection object that all
		// instances use.
		netWork = new XNetWork();	
	}
	
	@Override
	public boolean pay(int u)
	{
		boolean bl = false;
		if (loggedIn)
		{
			// A session counts as fresh for SESSION_TIMEOUT_MS (300000 ms, five minutes) after
			// loginTime, which handlePay refreshes on each successful charge.
			if (System.currentTimeMillis() - loginTime < SESSION_TIMEOUT_MS)
			{
				bl = handlePay(u);
			}
			else if( ensureLogin()) 
			{
				bl = handlePay(u);
			}
		}
		else if ( ! downloaded)  
		{
				if ( ensureDownloaded() && ensureLogin())
					  bl = handlePay(u);
		} else  
		{
				// Downloaded but not logged in this run. A result of 1 means the server still
				// returns the saved userId, and 0 means a request or parse failed, so nothing is
				// charged. A result of 2, or -1 for an empty userId, forces the download report
				// and login again.
				switch (checkLogin(userId))
					{
					case 0:	   
						break;
					case 1:	  
						loggedIn = true;
						loginTime = System.currentTimeMillis();
						bl = handlePay(u);	
						break;
					case 2:	
					default:
						downloaded = loggedIn = false;
						if ( ensureDownloaded() && ensureLogin())
							  bl = handlePay(u);
				}
		}
		return bl;
	}
	
	
	
	private byte[]	httpRequest(String url, String domain, boolean ssl, String type)
	{
		byte[] byteData = null;
		netWork.setPath(url);
		netWork.setHost(domain);
		netWork.setSsl(ssl);
		netWork.setMethod(type);
		// State 1 is set before the thread starts, so the first poll sees the connecting state.
		netWork.setState(1);
			
		new Thread(netWork).start();
		
		// 只有连接中状态才计入等待次数
		int i = 0;
		// After 600 counted polls it sets state 2 and returns null. The wait text changes every 10
		// polls, cycling through the three entries of waitMessages.
		while (i < MAX_POLLS) {
			switch (netWork.getState()) {
			case 1:
				beginUpdate();
				showWaitMessage(waitMessages[(i / 10) % waitMessages.length], new String[] { "", "" });
				i++;
				endUpdate();
				break;
			// State 3 yields the received bytes; state 4 ends with null, the same result as a
			// timeout.
			case 3:
				byteData = netWork.getData();
				return byteData;
			case 4:
				return null;
			}
		}
		netWork.setState(2);
		return byteData;
	}

	private int checkLogin(String uid)
	{
		// Returns -1 without any request when no userId is stored, which pay handles the same way
		// as a changed user.
		if (uid == null || uid.equals(""))
			return -1;
		
		netWork.init();
		byte[] resultData = httpRequest(loginPath, gameHost, true, "GET");
		
		if (resultData != null) {
			String rUid = parseUserId(resultData);
			if (rUid == null) {
				showAlert("网络连接有问题，请检查网络。（用户ID错误！）", 
						new String[] { "确定", "" }, true, true);
				return 0;
			}
			// A different id replaces the stored userId and is saved at once. The 2 returned makes
			// pay redo the download report and login.
			if (!uid.equals(rUid)) {
				userId = rUid;
				saveRecord();
				return 2;
			}
			return 1;
		} 
		showAlert("网络连接有问题，请检查网络。", new String[] { "确定", "" }, true, true);
		return 0;
	}
	
	private String fetchPayResponse(String url)
	{
		netWork.init();	
		byte[] resultData = httpRequest(url, payHost, true, "GET");
		// A failed request becomes the text 21000, which handlePay reads as code 2 with tail 1000.
		// That tail matches no listed reason, so the generic network message is shown.
		return (resultData == null  ) ? "21000" : new String(resultData);
	}
	
	private String buildPayUrl(int u)
	{
		// Amt is the price of choice u, porder carries the pairs from buildTrackingParams, and
		// scene is sent empty.
		return "agency_fund.php?"	+	
				"pid=" 	+ getPartnerId()			+		
				"&porder="	+	buildTrackingParams(u)		+
				"&uid="		+	userId						+
				"&Amt="		+	prices[u]						+
				"&scene="	;	
	}
	
	private boolean handlePay(int u)
	{
		boolean r = false;
		String result = fetchPayResponse(buildPayUrl(u));
		int resultCode = 0;
		try {
			// Only the first character decides the outcome: 1 succeeds, 2 shows an alert, and any
			// other digit or an unparsable one returns false with no message.
			resultCode = Integer.parseInt(result.substring(0, 1));
		} catch (Exception e) {
		}
			
		switch (resultCode) {
		case 1:
		{
			// Refreshing loginTime here is what keeps the session fresh between charges.
			loginTime = System.currentTimeMillis();
			r = true;
		}	break;
		case 2:
		{
			String reason = "网络问题，充值失败。";
			int errCode = 0;
				//错误码为返回内容的最后四位
				errCode = Integer.parseInt(result.substring(result.length()-4, result.length()));
			switch (errCode) {
				case 1001:
					reason = "代收系统错误";
					break;
				case 1002:
					reason = "代收充值失败";
					break;
				case 1003:
					reason = "代收购买道具失败";
					break;
				case 1004:
					reason = "代收购买道具金额不符或者不正确";
					break;
				case 1005:
					reason = "充值超过限额";
					break;
				case 1006:
					reason = "无用户伪码ID";
					break;
				case 1007:
					reason = "渠道ID不存在";
					break;
				case 1008:
					reason = "输入数据非法";
					break;
				case 1009:
					reason = "不允许消费该道具。";
					break;
			}	showAlert(reason, new String[] { "确定", "" }, true,
					true);
		}	break;
		}
		return r;
	}
	
	private boolean ensureLogin()
	{
		// When the condition holds it requests the login page and stores the parsed userId.
		// Success sets loggedIn but not loginTime, so the session age still counts from the last
		// successful charge.
		if (!(System.currentTimeMillis() - loginTime < SESSION_TIMEOUT_MS) || (userId == null || !userId.equals("")))
		{
			netWork.init();
			
			byte[] loginData = httpRequest(loginPath, gameHost, true, "GET");
			
			if (loginData != null) {
				userId = parseUserId(loginData);
				if (userId == null) {
					showAlert("网络连接有问题，请检查网络。（用户ID错误！）", new String[] { "确定", "" }, true, true);
					return false;
				}
				else{
					loggedIn = true;
					return true;
				}	 
			}
			else{
				showAlert("网络连接有问题，请检查网络。", new String[] { "确定", "" }, true, true);
				return false;
				}
		}
		return true;
	}
	
	private boolean ensureDownloaded()
	{
		netWork.init();
		
		// getUaString is appended to the request path. The reply must contain an install-notify
		// header naming where to report the download.
		byte[] cloudData = httpRequest(downloadPath + getUaString(), downloadHost, true, "GET");
		
		if (cloudData != null) {
			String url[] = null;
			url = parseDownloadUrl(cloudData);
			
			if (url == null) {
				showAlert("网络连接有问题，请检查网络。（获取的下载地址有错误！）", new String[] { "确定", "" }, true, true);
				return false;
			}
			else{
				netWork.init();
				//通知服务器下载成功
				netWork.setPostData("900 Success".getBytes());
				// Posts the fixed body 900 Success to the host and path taken from that header.
				byte[] notificationResponseData = httpRequest(url[1], url[0], true, "POST");  
				//0:域名	1:路径
				if ((notificationResponseData == null) && (XNetWork.responseCode != 200)) {
					showAlert("网络连接有问题，请检查网络。（通知服务器下载成功失败！）", new String[] { "确定", "" }, true, true);
					return false;
				}else{
					// Saved at once, so later runs go straight to the login check in pay.
					downloaded = true;
					saveRecord();
					return true;
				}
			}
		}
		else{
			showAlert("网络连接有问题，请检查网络。", new String[] { "确定", "" }, true, true);
			return false;
		}
	}
	

	

	
	private String parseUserId(byte[] data) {
		String userId = null;
		{	
			try {
				userId = new String(data);
				// Takes the text between userId= and the first key, then trims it. Example:
				// userId=abc key=xyz gives abc. A missing key makes substring throw, and null is
				// returned.
				userId = userId.substring(userId.indexOf("userId=") + 7, userId.indexOf("key"));
				userId = userId.trim();
			}
			catch (Exception localException)
			{
				localException.printStackTrace();
				return null;
			}
		}
		return userId;
	}
	

	private String[] parseDownloadUrl(byte[] data) {
		String[] url = null;
		{			
			try {
		String notificationUrl = new String(data);
			String mid4notifyUrl = notificationUrl.substring(notificationUrl.indexOf("MIDlet-Install-Notify: ") + 23);
			mid4notifyUrl = mid4notifyUrl.substring(0, mid4notifyUrl.indexOf(new String(new byte[] { 13, 10 })));
			String trimmedUrl = mid4notifyUrl.trim();
			String tu = trimmedUrl.substring(trimmedUrl.indexOf("http://") + 7);
			url = new String[] { tu.substring(0, tu.indexOf("/")), tu.substring(tu.indexOf("/") + 1) };
			}		
			 catch (Exception e)
			{	
				e.printStackTrace();	
				return null;
			}
	
		}
		return url;
	}


	@Override
	public String getPayDescription(int u)
	{
		return "感谢您使用九天缥缈录2天下无双游戏；本产品为收费业务，使用《什么什么大冒险》的道具付费进行支付，资费"	+
				prices[u]	+
				"元（产品使用过程中可能会产生GPRS流量费，该费用由运营商收取。网络连接方式请选择“移动梦网”方式。），确定则进入九天缥缈录2天下无双开始享受服务，取消则不扣费。客服电话：010-00000004";
	}
	
	public String buildTrackingParams(int u)
	{
		// %3A and %2C are URL-encoded colon and comma, so the server decodes one porder value of
		// the form GID:..,CID:..,TID:..,PID:..,VID:..
		return "GID"	+ "%3A"	+ getGid()		+ "%2C"	+
				"CID"	+ "%3A"	+ getCid()		+ "%2C"	+
				"TID"	+ "%3A"	+ tids[u]		+ "%2C"	+
				"PID"	+ "%3A"	+ getPid()		+ "%2C"	+
				"VID"	+ "%3A"	+ getVersion();
	}

	public abstract String getUaString();
	public abstract boolean isChannelValid();
	

	public String getPartnerId() {
		return "YOUR_PARTNER_ID";
	}
	

	

	@Override
	public void save(DataOutputStream os)
											throws IOException
	{
		super.save(os);
		// load must read the same order: userId, loginTime, then downloaded.
		os.writeUTF(userId);
		os.writeLong(loginTime);

		os.writeBoolean(downloaded);

	}
	
	@Override
	public void load(DataInputStream is)
											throws IOException
	{
		super.load(is);
		userId = is.readUTF();
		loginTime = is.readLong();
	
		downloaded = is.readBoolean();
	
	}

	@Override
	public int getColor()
	{
		return 16777215;
		
	}
	
	@Override
	public String getSmsCommand()
	{
		// This payment path sends no SMS, so both SMS fields are null.
		return null;
	}

	@Override
	public String getSmsNumber()
	{
		return null;
	}
	
	
	
	private static final boolean DEBUG = false;
	
	private boolean loggedIn = false;
	
	String userId = "";

	long loginTime = 0L;

	public static final long SESSION_TIMEOUT_MS = 300000L;
	private static final int MAX_POLLS = 600;
	private static final int STATE_ERROR = -1;
	private static final int STATE_IDLE = 0;
	private static final int STATE_OK = 1;	
	private static final int STATE_DONE = 2;
	private static final String gameHost = 
		"gmp.i139.cn";
	private static final String loginPath =
		"bizcontrol/LoginOnlineGame?sender=202&cpId=YOUR_CP_ID&cpServiceId=YOUR_CP_SERVICE_ID&fid=1000";	

	private static final String downloadHost =
		"gmota.i139.cn";
	private static final String downloadPath =
			"DownloadGame?CPID=YOUR_CP_ID&PackageID=null" +
			"&CPServiceID=YOUR_CP_SERVICE_ID&ChannelID=YOUR_CHANNEL_ID" +
			"&Fee=0&sender=202" + "&uaStr=";

	private static final String[][] waitMessages = {{"网络连接中"},{".网络连接中."},{"..网络连接中.."}};

	private static final String payHost = "pay.51shouyou.com";
	
	private static final String payPath =
		"agency_fund.php?";

		public static XNetWork netWork;

	boolean downloaded = false;
	
}
