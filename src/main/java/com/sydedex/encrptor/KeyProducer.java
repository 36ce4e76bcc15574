/*
 * Serves the raw key whose index is encoded in the last four characters of the smdula request
 * parameter, so a client holding an encoded coordinate can fetch the key it needs. Any failure is
 * answered with a single 0xFF byte.
 */
package com.sydedex.encrptor;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class KeyProducer
    extends HttpServlet {
  private static final String CONTENT_TYPE = "image/gif";
  private EncrptorFactory encrptorFactory;
  /**Initialize global variables*/
  public void init() throws ServletException {
    // Uses the shared instance, so the key file is read only when that instance is first created.
    encrptorFactory = EncrptorFactory.getInstance();

  }

  /**Process the HTTP Get request*/
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws
      ServletException, IOException {
    response.setContentType(CONTENT_TYPE);
    response.setBufferSize(20);
    //获得用户输入的版本号

    String coordString = request.getParameter("smdula");

    ServletOutputStream out = response.getOutputStream();
    // destroy clears this field, so any request after it gets the one-byte error reply.
    if (encrptorFactory == null) {
        out.write((byte)-1);
        out.flush();
      return;
    }
    try {
        // A missing parameter, or one shorter than four characters, throws here and falls to the
        // error reply.
        int keyVersionNum=encrptorFactory.getKeyNum(coordString);
      byte[] b= encrptorFactory.getKeys(keyVersionNum);
      byte[] padBytes=new byte[20];
      out.write(b);
      // The reply is 33 bytes: the 13 key bytes, then 20 zero bytes.
      out.write(padBytes);
      out.flush();
      out.close();
      return;
    }
    catch (Exception ex) {
      out.write((byte)-1);
      out.flush();
      return;
    }

  }

  public void destroy() {
    encrptorFactory = null;
  }



}
