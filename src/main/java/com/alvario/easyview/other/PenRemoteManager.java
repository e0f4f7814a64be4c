package com.alvario.easyview.other;

import android.app.Activity;
import android.util.Log;

import com.samsung.android.sdk.penremote.AirMotionEvent;
import com.samsung.android.sdk.penremote.ButtonEvent;
import com.samsung.android.sdk.penremote.SpenEvent;
import com.samsung.android.sdk.penremote.SpenEventListener;
import com.samsung.android.sdk.penremote.SpenRemote;
import com.samsung.android.sdk.penremote.SpenUnit;
import com.samsung.android.sdk.penremote.SpenUnitManager;

import app.util.FileUtils;

import java.io.Closeable;

import app.settings.AppSettings;
import app.settings.PageAction;

//==========================================
// 펜리모트 연결 유지 관리
//==========================================
public class PenRemoteManager implements Closeable {
    private SpenUnitManager penRemote = null;
    private PenActionListener listener = null;
    private boolean penDown = false;

    private boolean hoverSupported = false;
    private boolean airMotionSupported = false;

    public PenRemoteManager() {
        // If the pen SDK classes are absent, both flags stay false and requestConnection() never
        // connects.
        try {
            SpenRemote penRemoteManager = SpenRemote.getInstance();
            hoverSupported = penRemoteManager.isFeatureEnabled(0);
            airMotionSupported = penRemoteManager.isFeatureEnabled(1);
        } catch (NoClassDefFoundError ex) {
        } catch (Exception ex) { }
    }

    public void requestConnection(Activity m) {
        if (m == null) { return; }
        try {
            // RemotePen 설정이 꺼져 있는 경우, 연결 해제만 처리
            if (AppSettings.isPenRemote() == false) {
                disconnect(m);
                return;
            }

            // isConnected() only checks the stored reference, not the live link.
            if (isConnected()) { return; } // 이미 연결됐으면 리턴

            // A stale press from an earlier session must not mark new air-motion events as
            // pen-down.
            penDown = false;

            // 두 기능을 모두 지원하지 않는 경우, 연결 요청 자체가 불필요
            if (hoverSupported == false && airMotionSupported == false) {
                return;
            }

            SpenRemote penRemoteManager = SpenRemote.getInstance();

            // 이미 연결된 상태이면 새 연결 요청을 하지 않음
            if (penRemoteManager.isConnected() == true) { return; }

            // a() clears the reference and b() stores it. Listeners are registered only once the
            // remote object exists.
            SpenRemote.ConnectionResultCallback result = new SpenRemote.ConnectionResultCallback() {
                @Override
                public void onFailure(int code) { penRemote = null; }
                @Override
                public void onSuccess(SpenUnitManager s_penRemote) {
                    penRemote = s_penRemote;
                    registerListeners();
                }
            };

            penRemoteManager.connect(m, result);

        } catch (NoClassDefFoundError ex) {
        } catch (Exception ex) {
        }
    }

    public void disconnect(Activity m) {
        // Cleared first so the press state resets even when nothing was connected.
        penDown = false;

        if (isConnected() == false) { return; } // 연결된 적이 없으면 리턴
        // Without an Activity the method returns before penRemote is cleared, so isConnected()
        // stays true.
        if (m == null) { return; }  // Activity 정보가 없으면 연결을 끊을 수 없음

        try {
            SpenUnit e_Filter = penRemote.getUnit(0);
            penRemote.unregisterSpenEventListener(e_Filter);

            e_Filter = penRemote.getUnit(1);
            penRemote.unregisterSpenEventListener(e_Filter);

            SpenRemote penRemoteManager = SpenRemote.getInstance();
            penRemoteManager.disconnect(m);

        } catch (NoClassDefFoundError ex) {
        } catch (Exception ex) {
        }

        // Cleared after the try, so isConnected() turns false even if unregistering threw.
        penRemote = null;
        penDown = false;
    }


    //==========================================
    // 외부 호출용
    //==========================================
    public void connect(Activity m, PenActionListener listener) {
        // Stored before requesting, so handlers that run after the connection callback see this
        // listener.
        this.listener = listener;
        requestConnection(m);
    }

    public boolean isConnected() {
        return (penRemote != null);
    }

    //==========================================
    // 내부 처리용
    //==========================================
    public void registerListeners() {
        if (isConnected() == false) { return; }

        try {
            //---------------------------
            // 버튼 이벤트 처리
            //---------------------------
            if (hoverSupported) {
                SpenUnit e_Filter = penRemote.getUnit(0);
                SpenEventListener penRemoteListener = new SpenEventListener() {
                    @Override
                    public void onEvent(SpenEvent spenEvent) {
                        try {
                            if (AppSettings.isPenRemote() == false) { return; }

                            ButtonEvent penEvent = new ButtonEvent(spenEvent);
                            int action = penEvent.getAction();
                            switch(action) {
                                // The press is only recorded. It is reported later as the pentip
                                // flag of air-motion swipes.
                                case 0: // 누름
                                    penDown = true;
                                    break;
                                // A click fires on release and is skipped when the click action
                                // setting is NONE.
                                case 1: // 뗌
                                    penDown = false;
                                    if (AppSettings.getPenClickAction() == PageAction.NONE) { return; }
                                    // listener is read at event time, so a later connect() call
                                    // retargets handlers already registered.
                                    if (listener != null) { listener.onPenClick(); }
                                    break;
                            }
                        } catch (NoClassDefFoundError ex) {
                        } catch (Exception ex) { }
                    }
                };
                penRemote.registerSpenEventListener(penRemoteListener, e_Filter);
            }

            //---------------------------
            // Air Motion 이벤트 처리
            //---------------------------
            if (airMotionSupported) {
                SpenUnit e_Filter = penRemote.getUnit(1);
                SpenEventListener penRemoteListener = new SpenEventListener() {
                    @Override
                    public void onEvent(SpenEvent spenEvent) {
                        // Unlike the button handler, this body has no try/catch around settings or
                        // listener calls.
                        if (AppSettings.isPenRemote() == false) { return; }

                        AirMotionEvent airMotionEvent = new AirMotionEvent(spenEvent);
                        float x = airMotionEvent.getDeltaX();
                        float y = airMotionEvent.getDeltaY();

                        // Up to 30 counts as horizontal and 60 or more as vertical. A value such
                        // as 45 falls between the two and is ignored.
                        double dist = FileUtils.getAngle(x, y);

                        Log.d("EzTTT", "Air Motion = " + x + ", " + y);
                        if (dist <= 30) {  // 좌우 이동
                            if (AppSettings.getSwipeHorzAction() == PageAction.NONE) { return; }
                            if (listener != null) { listener.onSwipeHorizontal(penDown, x); }
                        } else if (dist >= 60) {  // 상하 이동
                            if (AppSettings.getSwipeVertAction() == PageAction.NONE) { return; }
                            if (listener != null) { listener.onSwipeVertical(penDown, y); }
                        }
                    }
                };
                penRemote.registerSpenEventListener(penRemoteListener, e_Filter);
            }
        } catch (NoClassDefFoundError ex) {
        } catch (Exception ex) {
        }
    }

    /**
     * Closing does not disconnect. Call disconnect(Activity) to release the pen.
     */
    @Override
    public void close() {
        // 연결 해제는 disconnect()에서 별도로 처리
    }

}
