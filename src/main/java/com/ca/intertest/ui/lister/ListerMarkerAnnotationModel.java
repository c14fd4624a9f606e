package com.ca.intertest.ui.lister;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.texteditor.ResourceMarkerAnnotationModel;

/**
 *  Listing Editor annotation model: the enabled breakpoint and monitor markers of the listing
 *  file, placed by their charStart/charEnd (or lineNumber) attributes.
 */
public class ListerMarkerAnnotationModel extends ResourceMarkerAnnotationModel
{
   /** Copyright statement */
   static final String cacopyright = "Copyright \ufffd 2017 Acme";

   public ListerMarkerAnnotationModel(IResource resource)
   {
      super(resource);
   }

   /**
    *  Only breakpoint and monitor markers of this resource whose enabled flags are not false
    */
   @Override
   protected boolean isAcceptable(IMarker marker)
   {
      // The superclass keeps only markers of this model's resource.
      if (!super.isAcceptable(marker))
         return false;
      try
      {
         // isSubtypeOf also accepts every marker type derived from these two.
         if (!marker.isSubtypeOf("com.ca.intertest.breakpoint") && !marker.isSubtypeOf("com.ca.intertest.monitor"))
            return false;
      }
      catch (CoreException e)
      {
         // the marker no longer exists
         return false;
      }
      // Both flags default to true, so a marker without them is shown. Either flag set to false
      // hides it.
      return marker.getAttribute("BREAKPOINT_ENABLED", true) && marker.getAttribute("enabled", true);
   }

   /**
    *  A marker that has been disabled loses its annotation; the superclass only moves it
    */
   @Override
   protected void modifyMarkerAnnotation(IMarker marker)
   {
      if (isAcceptable(marker))
         super.modifyMarkerAnnotation(marker);
      else
         removeMarkerAnnotation(marker);
   }
}
