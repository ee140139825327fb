package com.dorsavik.s680;

import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.ServiceStub;

/**
 * The camera's FTP upload account: read with 1484 (reply 1485), saved with 1482 (reply 1483), as
 * {"Ftp.Conf":{Server, Port, User, Passwd, Path}}. The form works as the mail screen's.
 */
public class SettingFtpActivity extends SettingMailActivity {

	public SettingFtpActivity() {
		mLayout = R.layout.setting_ftp;
		mTitle = R.string.setting_ftp;
		mRootKey = "Ftp.Conf";
		mKeys = new String[]{"Server", "Port", "User", "Passwd", "Path"};
		mViewIds = new int[]{R.id.server_et, R.id.port_et, R.id.user_et, R.id.pwd_et, R.id.path_et};
		mGetReply = 1485;
		mSetReply = 1483;
	}

	@Override
	protected void getCfg(ServiceStub stub) {
		Cmds.getDevFtpCfg(stub, strDID);
	}

	@Override
	protected void setCfg(ServiceStub stub, String value) {
		Cmds.setDevFtpCfg(stub, strDID, value);
	}
}
