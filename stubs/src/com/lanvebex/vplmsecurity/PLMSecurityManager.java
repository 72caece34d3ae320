// Stand-in for the PLM server's client API: chooses the security context of a session.
package com.lanvebex.vplmsecurity;

import matrix.db.Context;

public class PLMSecurityManager {

  private final Context ctx;

  public PLMSecurityManager(Context ctx) {
    this.ctx = ctx;
  }

  public void setUserContext(String name) {
    ctx.setSecurityContext(name);
  }
}
