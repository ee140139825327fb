package object.p2pipcam.utils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import fenzhi.nativecaller.NativeCaller;

/**
 * A screen's line to the cameras. The screen registers its stub with
 * BridgeService.setServiceStub, sends commands through it (Cmds does that) and gets the replies in
 * onMessageRecieve, on the camera library's thread. A reply goes to the stub that sent the command
 * it answers, so each screen keeps getting its own replies while another screen is open.
 */
public abstract class ServiceStub {
    /** did + "/" + reply code of every command this stub sent. */
    private final Set<String> mAwaited = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Sends command cmd with its JSON text to camera did. The reply comes back as message cmd + 1.
     * Returns what the camera library returns (negative when the camera is not connected).
     */
    public int sendMessage(String did, int cmd, String json) {
        // Noted before sending: the reply may come back on another thread before this returns.
        mAwaited.add(did + "/" + (cmd + 1));
        return NativeCaller.IPCNetSendJsonCmd(did, cmd, json);
    }

    /** True when this stub sent a command that message msgType of camera did answers. */
    public boolean isAwaiting(String did, int msgType) {
        return mAwaited.contains(did + "/" + msgType);
    }

    /**
     * A reply or report msgType from camera did, with its JSON text.
     */
    public abstract void onMessageRecieve(String did, int msgType, String json);
}
