package handler;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;

import joca.Joca;

import unnamed.CommandListener;
import unnamed.ErrorLog;
import unnamed.FormFields;
import unnamed.Handler;
import unnamed.Page;
import unnamed.PageNavigator;
import unnamed.Params;
import unnamed.Utils;

public class Submit implements CommandListener, Runnable, Handler {
  private String path;
  private FormFields data;
  private CommandListener listener;
  private String progressText;
  private String orderKeyword;
  private String orderSmsShortcode;

  public Submit() {}

  public void init(CommandListener listener, Params param, FormFields data) {
    this.listener = listener;
    this.data = data;

    path = param.getAttribute(null, "path");
    String tmp = param.getAttribute(null, "options");
    if (tmp != null && !"".equals(tmp))
      Integer.parseInt(tmp);

    progressText = param.getAttribute(null, "progresstext");
    orderKeyword = param.getAttribute(null, "orderKeyword");
    orderSmsShortcode = param.getAttribute(null, "orderSmsShortcode");

    //Results
    try {
      while (param.next() != 3) {
        param.require(2, null, null);
        if (param.name.equals("data")) {
          this.data.put(param.getAttribute(null, "id"), param.getAttribute(null, "value"));
          param.next();
          param.require(3, null, "data");
        } else {
          Page.skipElement(param);
        }
      }
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
  }

  public void onCommand(Command command, Object data) {
    if (command == CommandListener.showCommand) {
      new Thread(this).start();
    } else if (command == Joca.refreshCommand) {
      new Thread(this).start();
    } else if (command == CommandListener.backCommand || command == Joca.cancelCommand) {
      this.listener.onCommand(CommandListener.backCommand, data);
    }
  }


  public void run() {
    Hashtable hashtable;

    PageNavigator.imageTotal = 0;
    PageNavigator.imagesLeft = 0;

    Joca.getDisplay().setProgress(0, this.progressText);

    if (Page.deadline != 0) {
      Page.deadline = 0;
      int index = PageNavigator.history.size() - 1;
      if (index >= 0)
        PageNavigator.truncateHistory(index);
    }

    try {
      data.validate();
      hashtable = data.toHashtable();
    } catch (RuntimeException e) {
      ErrorLog.logError(e.getMessage(), e);
      Joca.showError(e, true);
      return;
    }

    if (!Utils.isEmpty(orderSmsShortcode)) {
      if (Joca.smsSender != null) {
        String orderId = (String) hashtable.get("submitId");
        if (orderId == null) {
          orderId = orderKeyword;
        } else if (orderKeyword != null) {
          orderId = orderKeyword + " " + orderId;
        }
        try {
          Joca.smsSender.sendSms(new String[]{orderSmsShortcode, orderId});
          hashtable.put("smsSent", "true");
        } catch (Exception e) {
          hashtable.put("smsExceptionMessage", e.getMessage());
          hashtable.put("smsExceptionClass", e.getClass().toString());
        }
      }
    }

    hashtable.put("iasRequestId", String.valueOf(System.currentTimeMillis()));
    PageNavigator.fragment = "";

    if (!Joca.historyDisabled) {
      String postresultpath = "/client/postresult/" + hashtable.get("iasRequestId");
      PageNavigator.history.addElement(postresultpath);
    }

    Joca.getDisplay().setProgress(0, progressText);
    Joca.connection.send('P', path, hashtable, this.data.data, true);
  }
}
