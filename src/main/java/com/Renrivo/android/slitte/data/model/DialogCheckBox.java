/*
 * Describes one checkbox item for a dialog, with a fixed title and an active flag that can change.
 */
package com.Renrivo.android.slitte.data.model;

public class DialogCheckBox
{
  private String m_title  = null;
  private boolean m_active = false;

  public DialogCheckBox(String title, boolean active)
  {
    m_title = title;
    setActive(active);
  }

  public String getTitle()
  {
    return m_title;
  }

  public boolean getActive()
  {
    return m_active;
  }

  public void setActive(boolean active)
  {
    m_active = active;
  }
}
