/*
 * Tree node for one card image, identified by an image id and labelled by title plus a status
 * suffix. The image comes either from setImage, which takes it from a batch of loaded images, or
 * from view, which fetches it from the CMS on demand using the parent card's CIN and CSN. Both
 * paths call model.reload so the tree repaints the changed label. view uses
 * SwingUtilities.invokeAndWait, so it must run off the event dispatch thread.
 */
package com.hp.atrust.explorer;

import com.hp.atrust.cmsUtil.CmsFetcher;
import com.hp.atrust.commonRes.Icons;
import com.hp.atrust.commonRes.ImageName;
import com.hp.atrust.constants.Card;
import com.hp.atrust.crs.activation.cccp.CccpAction;
import com.hp.atrust.dialogs.Splash;
import com.hp.atrust.tools.ImageViewer;
import com.hp.atrust.tools.SignedImage;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;

/**
 * Tree node to render a card image.
 * <p>
 */
public class ImageNode extends MapNode
{
  String title     = null;
  String imagename = null;
  SignedImage     img = null;
  /**
   * Suffix appended to the label: empty normally, a loading or no-image message while view works
   * or after it fails.
   */
  String status      = "";

  public ImageNode(int nr)
  {
    imagename = ImageName.id(nr);
    title     = ImageName.name(nr);
  }

  public ImageNode(String id)
  {
    imagename = id;
    title     = ImageName.name(id);
  }

  public String toString()
  {
    // Falls back to a generic title from the resource bundle when the id has no known name.
    if (null == title) return resSE.getString("title_Image") + status;
    return title + status;
  }

  public String treeString()
  {
    return toString();
  }

  public ImageIcon getIcon()
  {
    return Icons.IMAGE;
  }

  /**
   * Returns true only if this image needs an activation context.
   * @return a boolean.
   */
  public boolean isActivationImage()
  {
    // This is a substring search in the literal, not an exact match: "IMPF" is found at index 5,
    // so the result is true; "IMXX" gives -1, so the result is false.
    return -1 != "IMID IMPF IMRF".indexOf(imagename);
  }

  /**
   * Every matching entry is taken in turn, so if several images share this id, the last one wins;
   * null entries are skipped and any error is swallowed.
   */
  public void setImage(SignedImage[] images, final DefaultTreeModel model) 
  {
    if (null == images) return;
    try
    {
      for (int i=0; i<images.length; i++)
      {
        if (null != images[i] && images[i].type.equals(imagename))
        {
          img = images[i];
          status = "";
          model.reload(this);
        }
      }
    }
    catch (Throwable e)
    {}
  }

  public void view(final DefaultTreeModel model)
  {
    final ImageViewer viewer = new ImageViewer();
    Runnable reload = new Runnable() {public void run() {model.reload(ImageNode.this);}};

    try
    {
      // Lazy path: no image is held yet, so it is fetched now and cached in img for later calls.
      if (null == img || null == img.image)
      {
        status = " - " + resSE.getString("msg_LoadingImage");
        // The loading status is shown before the slow network fetch starts.
        SwingUtilities.invokeAndWait(reload);
        // The parent must be a CardNode; a ClassCastException here lands in the catch and sets the
        // no-image status.
        CardNode card = (CardNode)getParent();
        img = new SignedImage();
        img.cin    = card.getValue(Card.CIN);  
        img.csn    = card.getValue(Card.CSN);  
        img.type   = imagename;
        // The buffer is passed to the fetch and read back afterwards as the image's format.
        StringBuffer format = new StringBuffer(10);
        img.image  = CmsFetcher.getDocument(CccpAction.GET_IMAGE, img.cin, img.csn, imagename, format, null);
        status = "";
        // A null result leaves img with no image, so the next view call fetches again.
        if (null != img.image)
        {
          img.format = format.toString();
          viewer.set(img);
        }
        SwingUtilities.invokeAndWait(reload);
      }
      else
      {
        viewer.set(img);
      }

      if (null != img && null != img.image)
      {
        Splash.setText(resSE.getString("msg_ImageViewing"));
        viewer.view();
      }
    }
    catch (Throwable t)
    {
      // Dropping img makes the next view call start a fresh fetch instead of reusing a broken
      // entry.
      status = " - " + resSE.getString("msg_NoImage");
      img = null;
      commonData.tracer.handleError(t);
    }
    finally
    {
      try 
      {
        // The reload runs in every outcome so the label shows the final status.
        SwingUtilities.invokeAndWait(reload);
        viewer.cleanup();
      } 
      catch (Throwable ignored) {}
      Splash.hide();
    }
  }
}
