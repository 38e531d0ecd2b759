/*
 * Submits form data to a server path. init reads attributes and fixed data child elements from the
 * XML, and a show or refresh command runs the submit on a new thread. run validates the fields
 * into a hashtable, can send an order SMS and record its outcome, and stamps a request id. It then
 * pushes a history entry for the result and passes everything to Joca.connection. Along the way it
 * resets shared PageNavigator and Page state.
 */
package handler;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;

import org.xmlpull.v1.XmlPullParser;

import joca.Joca;

import unnamed.CommandListener;
import unnamed.ErrorLog;
import unnamed.FormFields;
import unnamed.Handler;
import unnamed.Page;
import unnamed.PageNavigator;
import unnamed.Utils;

public class Submit implements CommandListener, Runnable, Handler {
  private String path;
  private FormFields data;
  private CommandListener listener;
  private String progressText;
  private String orderKeyword;
  private String orderSmsShortcode;

  public Submit() {}

  public void init(CommandListener listener, XmlPullParser param, FormFields data) {
    this.listener = listener;
    this.data = data;

    path = param.getAttributeValue(null, "path");
    String tmp = param.getAttributeValue(null, "options");
    // A non-numeric options attribute makes init throw NumberFormatException.
    if (tmp != null && !"".equals(tmp))
      Integer.parseInt(tmp);

    progressText = param.getAttributeValue(null, "progresstext");
    orderKeyword = param.getAttributeValue(null, "orderKeyword");
    orderSmsShortcode = param.getAttributeValue(null, "orderSmsShortcode");

    //Results
    try {
      // Reads children up to the enclosing end tag: each data element's id and value go into the
      // form data, and other elements are skipped whole.
      while (param.nextTag() != XmlPullParser.END_TAG) {
        param.require(XmlPullParser.START_TAG, null, null);
        if (param.getName().equals("data")) {
          this.data.put(param.getAttributeValue(null, "id"), param.getAttributeValue(null, "value"));
          param.nextTag();
          // A data element must be empty; any content fails require and is rethrown as a
          // RuntimeException.
          param.require(XmlPullParser.END_TAG, null, "data");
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

    // A non-zero deadline is cleared and the history truncated at its last index.
    if (Page.deadline != 0) {
      Page.deadline = 0;
      int index = PageNavigator.history.size() - 1;
      if (index >= 0)
        PageNavigator.truncateHistory(index);
    }

    try {
      // A validation failure is logged and shown, and ends the submit before anything is sent.
      data.validate();
      hashtable = data.toHashtable();
    } catch (RuntimeException e) {
      ErrorLog.logError(e.getMessage(), e);
      Joca.showError(e, true);
      return;
    }

    if (!Utils.isEmpty(orderSmsShortcode)) {
      if (Joca.smsSender != null) {
        // Example: keyword "BUY" with submitId "42" sends "BUY 42"; without submitId only the
        // keyword is sent.
        String orderId = (String) hashtable.get("submitId");
        if (orderId == null) {
          orderId = orderKeyword;
        } else if (orderKeyword != null) {
          orderId = orderKeyword + " " + orderId;
        }
        try {
          Joca.smsSender.sendSms(new String[]{orderSmsShortcode, orderId});
          // The SMS outcome goes into the submitted table, as success or as the exception's
          // message and class.
          hashtable.put("smsSent", "true");
        } catch (Exception e) {
          hashtable.put("smsExceptionMessage", e.getMessage());
          hashtable.put("smsExceptionClass", e.getClass().toString());
        }
      }
    }

    // The current time serves as request id and also names the history entry below.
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
