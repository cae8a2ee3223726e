package com.talvovel.smarties.module.gallery;

import android.content.Intent;

import com.talvovel.droid4me.framework.Commands;
import com.talvovel.droid4me.framework.LifeCycle;
import com.talvovel.droid4me.menu.StaticMenuCommand;
import com.talvovel.smarties.R;
import com.talvovel.smarties.bo.ImageDescriptionFeed;

import java.util.ArrayList;
import java.util.List;

/**
 * Affiche les image dans une CoverFlow.
 *
 */
public final class CoverFlowActivity
    extends BasisGalleryActivity
{

  /**
   * La clé de l'extra contenant la liste des images à afficher.
   *
   */
  public static final String IMAGE_DESCRIPTION_FEEDS = "imageDescriptionFeeds";

  /**
   * La clé de l'extra contenant l'index de la sélection.
   *
   */
  public static final String SELECTED_INDEX = "selectedIndex";

  private ArrayList<ImageDescriptionFeed> imageDescriptionFeeds;

  @Override
  protected int getImagesCount()
  {
    return imageDescriptionFeeds.size();
  }

  @Override
  protected String getImageUrl(int position)
  {
    return imageDescriptionFeeds.get(position).imageUrl;
  }

  @SuppressWarnings("unchecked")
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    // The extra must hold an ArrayList of ImageDescriptionFeed. An absent extra leaves null, which
    // is reported as unavailable business objects so that getImagesCount and getImageUrl never see
    // a null list.
    imageDescriptionFeeds = (ArrayList<ImageDescriptionFeed>) getIntent().getSerializableExtra(IMAGE_DESCRIPTION_FEEDS);
    if (imageDescriptionFeeds == null)
    {
      throw new LifeCycle.BusinessObjectUnavailableException("Missing intent parameter 'imageDescriptionFeeds'");
    }
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    super.onFulfillDisplayObjects();
    // Runs after the parent has fulfilled its display objects. It restores the position passed by
    // the caller and defaults to 0 when there is no extra.
    coverFlow.setSelection(getIntent().getIntExtra(SELECTED_INDEX, 0));
  }

  @Override
  protected void onImageClicked(int position)
  {
  }

  @Override
  public List<StaticMenuCommand> getMenuCommands()
  {
    List<StaticMenuCommand> list = super.getMenuCommands();
    list.add(new StaticMenuCommand(getString(R.string.CoverFlow_menu_gallery), '4', 'c', android.R.drawable.ic_menu_gallery, new Commands.StaticEnabledExecutable()
    {
      public void run()
      {
        // Hands the same list and the photo of the current selection to the photo gallery under
        // its own extra keys: the flow repeats the photos, so the position is reduced modulo
        // their count, when there is any.
        startActivity(new Intent(CoverFlowActivity.this, PhotoGalleryActivity.class) //
            .putExtra(PhotoGalleryActivity.IMAGE_DESCRIPTION_FEEDS, imageDescriptionFeeds)
            .putExtra(PhotoGalleryActivity.SELECTED_INDEX, imageDescriptionFeeds.isEmpty() == true ? selectedIndex : selectedIndex % imageDescriptionFeeds.size()));
        // Finishing makes the two views replace each other instead of stacking up in the back
        // stack.
        finish();
      }
    }));
    return list;
  }

}
