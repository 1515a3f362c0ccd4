package com.ixrilia.zc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixrilia.internal.AndroidLibUtil;
import com.ixrilia.zc.event.BatteryEvent;
import com.ixrilia.zc.event.ButtonEvent;
import com.ixrilia.zc.event.ControllerEvent;
import com.ixrilia.zc.event.DisconnectEvent;
import com.ixrilia.zc.event.IButtonListener;
import com.ixrilia.zc.event.IStatusListener;
import com.ixrilia.zc.hid.android.HidEventAdapterManager;
import com.ixrilia.zc.ui.HiddenState;
import com.ixrilia.zc.ui.IProcessingDialogStateListener;
import com.ixrilia.zc.ui.MessageDialogState;
import com.ixrilia.zc.ui.ProcessingDialogState;
import com.ixrilia.zc.ui.State;
import com.ixrilia.zc.ui.StateManager;
import com.ixrilia.zc.ui.UserChoiceState;

/**
 * Base activity of a game played with an Ixrilia controller. It creates the Controller and its
 * StateManager, whose settings it keeps in the library's preferences, connects to the last
 * controller when it starts (with auto connect on), shows the current UI state as a dialog (the
 * controller panel), turns the controller's buttons into the d-pad and centre key events the game
 * reads, and passes Android key and motion events to the HidEventAdapterManager.
 */
public class IxriliaActivity extends Activity
{
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Listener listener = new Listener();
    private Controller controller;
    private StateManager stateManager;

    /**
     * The dialog of the current state, or null.
     */
    private Dialog dialog;

    /**
     * The dialog of the current processing state, or null.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AndroidLibUtil.init(this);
        controller = new Controller(Controller.CONTROLLER_1);
        controller.addButtonListener(listener);
        controller.addStatusListener(listener);
        stateManager = StateManager.getStateManager(controller,
                new AndroidStorage(getSharedPreferences(AndroidLibUtil.PREFERENCES, MODE_PRIVATE)));
        ((HiddenState) stateManager.getCurrentState()).startConnectionProcess();
        showState();
    }

    @Override
    protected void onDestroy()
    {
        handler.removeCallbacksAndMessages(null);
        if (dialog != null)
        {
            dialog.dismiss();
        }
        controller.disconnect();
        super.onDestroy();
    }

    /**
     * Opens the controller panel: the connected or the disconnected menu. Call it on the UI
     * thread.
     */
    public void showControllerPanel()
    {
        State state = stateManager.getCurrentState();
        if (state instanceof HiddenState)
        {
            ((HiddenState) state).showMenu();
        }
        showState();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        return HidEventAdapterManager.getInstance().dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event)
    {
        return HidEventAdapterManager.getInstance().dispatchGenericMotionEvent(event)
                || super.onGenericMotionEvent(event);
    }

    /**
     * Shows the current state: closes the last dialog and opens the state's one (none when
     * hidden).
     */
    private void showState()
    {
        if (dialog != null)
        {
            dialog.dismiss();
        }
        progressDialog = null;
        dialog = buildDialog(stateManager.getCurrentState());
        if (dialog != null)
        {
            dialog.show();
        }
    }

    private Dialog buildDialog(State state)
    {
        Action action = new Action(state);
        if (state instanceof UserChoiceState)
        {
            UserChoiceState choice = (UserChoiceState) state;
            return new AlertDialog.Builder(this).setTitle(state.getTitle())
                    .setItems(choice.getChoiceList(), action)
                    .setNegativeButton(choice.getBackCommandMessage(), action)
                    .setOnCancelListener(action).create();
        }
        if (state instanceof ProcessingDialogState)
        {
            ProcessingDialogState processing = (ProcessingDialogState) state;
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(state.getTitle());
            progressDialog.setMessage(processing.getMessage());
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(processing.canCancel());
            if (processing.canCancel())
            {
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        processing.getCancelCommandMessage(), action);
                progressDialog.setOnCancelListener(action);
            }
            processing.setProcessingDialogStateListener(listener);
            return progressDialog;
        }
        if (state instanceof MessageDialogState)
        {
            MessageDialogState message = (MessageDialogState) state;
            if (message.getTimeoutMS() > 0)
            {
                handler.postDelayed(action, message.getTimeoutMS());
            }
            return new AlertDialog.Builder(this).setTitle(state.getTitle())
                    .setIcon(message.getDialogType() == MessageDialogState.ERROR
                            ? android.R.drawable.ic_dialog_alert : android.R.drawable.ic_dialog_info)
                    .setMessage(message.getMessage())
                    .setPositiveButton(android.R.string.ok, action)
                    .setOnCancelListener(action).create();
        }
        return null;
    }

    /**
     * Moves on from state, if it is still the current one, and shows where that led.
     * @param choice index of the chosen item, or negative for back, cancel, OK, timeout or done.
     */
    private void act(State state, int choice)
    {
        if (stateManager.getCurrentState() != state)
        {
            return;
        }
        if (state instanceof UserChoiceState)
        {
            if (choice >= 0)
            {
                ((UserChoiceState) state).select(choice);
            }
            else
            {
                ((UserChoiceState) state).back();
            }
        }
        else if (state instanceof ProcessingDialogState)
        {
            ProcessingDialogState processing = (ProcessingDialogState) state;
            if (processing.isDone())
            {
                processing.next();
            }
            else if (processing.canCancel())
            {
                processing.cancel();
            }
        }
        else if (state instanceof MessageDialogState)
        {
            ((MessageDialogState) state).next();
        }
        showState();
    }

    /**
     * The user's (or a timeout's) action on the dialog of one state.
     */
    private final class Action implements DialogInterface.OnClickListener,
            DialogInterface.OnCancelListener, Runnable
    {
        private final State state;

        Action(State state)
        {
            this.state = state;
        }

        public void onClick(DialogInterface dialog, int which)
        {
            // which is an item's index, or a negative button id
            act(state, which);
        }

        public void onCancel(DialogInterface dialog)
        {
            act(state, -1);
        }

        public void run()
        {
            act(state, -1);
        }
    }

    /**
     * Receives the controller's events and the processing states' progress on their threads and
     * hands them to the UI thread.
     */
    private final class Listener implements IButtonListener, IStatusListener,
            IProcessingDialogStateListener
    {
        public void buttonPressed(ButtonEvent event)
        {
            sendKey(KeyEvent.ACTION_DOWN, event);
        }

        public void buttonReleased(ButtonEvent event)
        {
            sendKey(KeyEvent.ACTION_UP, event);
        }

        /**
         * GAME_UP, GAME_DOWN, GAME_LEFT, GAME_RIGHT and GAME_FIRE become KEYCODE_DPAD_UP, _DOWN,
         * _LEFT, _RIGHT and _CENTER.
         */
        private void sendKey(int action, ButtonEvent event)
        {
            int gameAction = event.getButtonGameAction();
            if (gameAction >= Controller.GAME_UP && gameAction <= Controller.GAME_FIRE)
            {
                final KeyEvent key = new KeyEvent(action,
                        KeyEvent.KEYCODE_DPAD_UP + gameAction - Controller.GAME_UP);
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        dispatchKeyEvent(key);
                    }
                });
            }
        }

        public void connected(ControllerEvent event)
        {
        }

        public void disconnected(DisconnectEvent event)
        {
            if (event.isUnexpected())
            {
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        State state = stateManager.getCurrentState();
                        if (state instanceof HiddenState)
                        {
                            ((HiddenState) state).showConnectionLost();
                            showState();
                        }
                    }
                });
            }
        }

        public void batteryUpdate(BatteryEvent event)
        {
        }

        public void messageUpdated(final ProcessingDialogState state, final String message)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    if (progressDialog != null && stateManager.getCurrentState() == state)
                    {
                        progressDialog.setMessage(message);
                    }
                }
            });
        }

        public void processingDone(ProcessingDialogState state)
        {
            handler.post(new Action(state));
        }
    }
}
