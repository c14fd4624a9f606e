package com.ca.intertest.ui.lister;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.editors.text.FileDocumentProvider;
import org.eclipse.ui.part.FileEditorInput;

/**
 *  Listing Editor document provider
 */
public class ListerDocumentProvider extends FileDocumentProvider
{
   /** Copyright statement */
   static final String cacopyright = "Copyright \ufffd 2017 Acme";

   /** Listing Editor Annotation model */
   ListerMarkerAnnotationModel annotation = null;

   /**
    *  Assign a zip file, file input to the document
    */
   @Override
   protected boolean setDocumentContent(IDocument document, IEditorInput editorInput, String encoding) throws CoreException
   {
      IFile file = null;
      InputStream is = null;
      FileEditorInput input;
      ZipFile zipFile = null;

      // Any other input leaves the document without content.
      if (editorInput instanceof FileEditorInput)
      {
         input = (FileEditorInput)editorInput;

         /* get the file object */
         file = input.getFile();
         // A missing workspace file yields no content rather than an exception.
         if (!file.exists())
         {
            return false;
         }

         /* Open the zip file for reading and extract the Listing */
         try
         {
            // The editor input file is read as a zip archive whose entry named "listing" holds the
            // text shown.
            zipFile = new ZipFile(input.getPath().toFile(), ZipFile.OPEN_READ);
            ZipEntry zipEntry = zipFile.getEntry("listing");

            if (zipEntry != null)
            {
               is = zipFile.getInputStream(zipEntry);
               if (is != null)
               {
                  /* set the content of the document from the InputStream which contains the listing */
                  this.setDocumentContent(document, is, encoding);
               }
            }
         }
         catch (IOException e)
         {
            /* on error close the zip file and fall back to the default content */
            try
            {
               if (zipFile != null)
                  zipFile.close();
            }
            catch (IOException x)
            {
               /* ignore error closing file */
            }
            return super.setDocumentContent(document, editorInput, encoding);
         }

         /* close the zip file */
         if (zipFile != null)
         {
            try
            {
               zipFile.close();
            }
            catch (IOException e)
            {
               /* ignore error closing file */
            }
         }
      }

      // Success means a listing stream was opened; an archive without a "listing" entry returns
      // false with the document untouched.
      if (is != null)
      {
         return true;
      }

      return false;
   }

   /**
    *  A reloaded listing file replaces the whole text, which deletes the positions of the marker
    *  annotations: they are placed again from their markers, as a reset document's are
    */
   @Override
   protected void handleElementContentChanged(IFileEditorInput fileEditorInput)
   {
      super.handleElementContentChanged(fileEditorInput);
      IAnnotationModel model = getAnnotationModel(fileEditorInput);
      if (model instanceof ListerMarkerAnnotationModel)
      {
         ((ListerMarkerAnnotationModel) model).resetMarkers();
      }
   }

   /**
    *  Create a Listing Editor annotation model (representing breakpoints etc)
    */
   @Override
   protected IAnnotationModel createAnnotationModel(Object element) throws CoreException
   {
      // One model is created lazily and then shared by every later element passed to this
      // provider.
      if (this.annotation == null && element instanceof IFileEditorInput)
      {
         IFileEditorInput input = (IFileEditorInput) element;
         this.annotation = new ListerMarkerAnnotationModel(input.getFile());
      }

      return this.annotation;
   }

   /**
    * the model is not modifiable
    * @see IDocumentProvider#isModifiable(Object)
    */
   @Override
   public boolean isModifiable(Object element)
   {
      // Listings are display-only, so edits are refused and the input is never saved back.
      return false;
   }

   /**
    * the model is read-only
    * @see IDocumentProvider#isReadOnly(Object)
    */
   @Override
   public boolean isReadOnly(Object element)
   {
      return true;
   }
}
