/*
 * Forwards each stage reported by a session to the SessionManager's handler as a message, with the
 * stage as its code and the data as its object, so the handling runs on the handler's thread.
 */
package com.calnelio.tsm.postIssuance.connection;

import com.calnelio.tsm.postIssuance.callback.StageCallback;

class CallbackBridge implements StageCallback{

    private SessionManager manager;

    CallbackBridge(SessionManager mgr){
        this.manager = mgr;
    }

    @Override
    public void onStage(int stage, Object data){
        manager.handler.sendMessage(manager.handler.obtainMessage(stage, data));
    }

}
