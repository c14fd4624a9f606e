package com.ca.intertest.ui.views.outline;

import com.ca.intertest.attributes.Attribute;
import com.ca.intertest.common.ITreeView;
import com.ca.intertest.common.Messages;
import com.ca.intertest.common.TreeObject;
import com.ca.intertest.debug.Debug;
import com.ca.intertest.debug.debugFile;
import com.ca.intertest.tools.HexUtil;
import com.ca.intertest.tools.IScanSource;
import com.ca.intertest.ui.lister.ListerEditor;

import java.util.HashMap;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DefaultPositionUpdater;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IPositionUpdater;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.part.ShowInContext;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;

/*******************************************************************************
 * Método de Outline usado en el editor de interTEST para visualizar el arbol
 * con todo el contenido de la traza
 *
 *
 *******************************************************************************/
public class OutlinePage extends ContentOutlinePage implements ITreeView, IPropertyChangeListener {
	final static String cacopyright = "Copyright © 2017 Acme"; //$NON-NLS-1$
	private static final boolean useFullLine = Boolean.parseBoolean(Platform.getDebugOption("com.ca.intertest/option/fullline")); //$NON-NLS-1$
	/*******************************************************************************
	 * Provee el arrbol que debe ser mostrado
 	*
	 *******************************************************************************/
	protected class ContentProvider implements ITreeContentProvider {
		protected static final String OUTLINE_ELEMENTS = "__outline_elements"; //$NON-NLS-1$

		protected IPositionUpdater positionUpdater = new DefaultPositionUpdater(OUTLINE_ELEMENTS);

		private TreeObject root = null;

		/*****************************************************************************
	 	* @see org.eclipse.jface.viewers.IContentProvider#dispose
	     *
		 *****************************************************************************/
		@Override
		public void dispose() {
			// ---VOID---
		}

		/*****************************************************************************
		 * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object)
		 *
		 * @param parent .
		 *
		 *****************************************************************************/
		@Override
		public Object[] getChildren(Object parent) {
			/*  Si yo le paso un TreeObject devuelvo el array con sus hijos.
			 *  Si no, devuelvo un array vacio.
			 */
			if (parent instanceof TreeObject) {
				final TreeObject treeobject = (TreeObject) parent;
				return treeobject.getChildren();
			}
			return new Object[0];
		}

		/*****************************************************************************
 		 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
		 *
 		 *****************************************************************************/
		@Override
		public Object[] getElements(Object parent) {
			// The input object itself is not shown; the top-level nodes are the children of the
			// editor's tree root, and a null root gives an empty tree.
			return getChildren(root);
		}

		/***************************************************************************
		 * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object)
 		 * @param child .
		 *
		 ****************************************************************************/
		@Override
		public Object getParent(Object child) {
			if (child instanceof TreeObject) {
				final TreeObject treeobject = (TreeObject) child;
				// The root is never reported as having a parent, so the viewer stops walking
				// upward at the top-level nodes.
				if (treeobject.equals(root)) return null;
				return treeobject.getParent();
			}
			return null;
		}

		/*****************************************************************************
		 * devuelve true si el TreeObject que le paso tiene hijos
		 *
		 * @see org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object)
		 *
		 * @param parent .
		 *
		 *****************************************************************************/
		@Override
		public boolean hasChildren(Object parent) {
			if (parent instanceof TreeObject) return ((TreeObject) parent).hasChildren();
			return false;
		}

		/*****************************************************************************
		 * Se carga el nuevo input (Arbol) pues el tree ha cambiado
		 *
		 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged
		 *
		 * @param viewer .
		 * @param newInput .
		 * @param oldInput .
		 *
		 *****************************************************************************/
		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// A null input, as sent when the viewer is cleared, leaves the previous root in place.
			if (newInput != null) fillTree(provider.getDocument(newInput));
		}

		/*****************************************************************************
		 * Registra la categoria y el updater en el documento y toma el arbol del editor
		 *
		 * @param document
		 *
		 *****************************************************************************/
		private void fillTree(IDocument document) {
			if (document == null) {
				// ---VOID---
			} else {
				//  Si document NO es null añado document a la Categoria
				document.addPositionCategory(OUTLINE_ELEMENTS);
				//  Añado el updater (detecta los cambios en el document);
				document.addPositionUpdater(positionUpdater);
				// The root comes from the editor rather than from the document, so the document
				// only receives the position category and updater.
				root = editor.getTree();
			}
		}
	}

	/*******************************************************************************
	 * Provee la etiqueta que se muestra en el Outlined de una traza
 	*
	 *******************************************************************************/
	public class outlineLabelProvider extends LabelProvider {

		/*****************************************************************************
		 * Devuelve el nombre de cada uno de los nodos
		 *
		 * @see org.eclipse.jface.viewers.ILabelProvider#getText(java.lang.Object)
		 *
		 * @param element .
		 *
		 ****************************************************************************/
		@Override
		public String getText(Object element) {
			if (element instanceof TreeObject) {
				return ((TreeObject) element).getName();
			}
			return super.getText(element);
		}
	}

	private HashMap<String, String> attributes;
	private ListerEditor editor;
	private Action showlineAction;
	private TreeViewer viewer;
	private IDocumentProvider provider;
	private Object input;
	private IScanSource scansource;
	private final debugFile file;

	/*****************************************************************************\
	 * Constructor de la vista de esquema
	 *
	 * @param listerDocumentProvider.
	 * @param listerEditor.
	 *
	 ******************************************************************************/
	public OutlinePage(IDocumentProvider listerDocumentProvider, ListerEditor listerEditor) {
		provider = listerDocumentProvider;
		editor = listerEditor;
		scansource = editor.getScansource();
		editor.getOutline();

		// The cast assumes the debug resource for the editor's file is always a debugFile; the
		// page registers itself so outline changes reported by that file refresh the tree.
		file = (debugFile) Debug.getInstance().getResource(editor.getResource());
		file.addPropertyChangeListener(this);
	}

	/*******************************************************************************
	 * Se llama a un createcontrol del padre y se selecciona el arbol a mostrar
	 *
	 * @see org.eclipse.ui.views.contentoutline.ContentOutlinePage#createControl(org.eclipse.swt.widgets.Composite)
	 *
	 * @param parent .
	 *
	 *******************************************************************************/
	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		this.viewer = getTreeViewer();
		// The content provider is set before any input, because setting the input calls
		// inputChanged, which fills the tree.
		viewer.setContentProvider(new ContentProvider());
		viewer.setLabelProvider(new outlineLabelProvider());
		viewer.addSelectionChangedListener(this);
		getSite().setSelectionProvider(viewer);
		makeActions();
		registerContextMenu();
		hookDoubleClickAction();
		// setInput may be called before the control exists; the input is stored and applied here
		// once the viewer is created.
		if (input != null) viewer.setInput(input);

		registerToolbarActions(getSite().getActionBars());

	}

	/*****************************************************************************
	 * Creación de los actions de expandir todo y colapsar todo y los ańado en la barra de herramientas del widget
	 *****************************************************************************/
	private void registerToolbarActions(IActionBars actionBars) {
		IToolBarManager toolBarManager = actionBars.getToolBarManager();
		toolBarManager.add(
			new OutlineTreeAction(
				viewer,
				Messages.OutlinePage_label_expand_action,
				Messages.OutlinePage_tooltip_expand_action,
				"icons/expandall.png", //$NON-NLS-1$
				false));
		toolBarManager.add(
			new OutlineTreeAction(
				viewer,
				Messages.OutlinePage_label_collaps_action,
				Messages.OutlinePage_tooltip_collaps_action,
				"icons/collapseall.png", //$NON-NLS-1$
				true));
	}

	/**************************************************************************
	 * @return Devuelve los atributos
	 *
	 **************************************************************************/
	public HashMap<String, String> getAttributes() {
		return attributes;
	}

	/*****************************************************************************
	 * @return el editor asociado
	 *
	 *****************************************************************************/
	public ListerEditor getEditor() {
		return editor;
	}

	/*****************************************************************************
	 * Declaro el TreeViewer para poder ser accedido desde otra clase
	 *
	 * @return the treeviewer
	 *
	 *****************************************************************************/
	@Override
	public TreeViewer getTreeViewer() {
		return super.getTreeViewer();
	}

	/*****************************************************************************
	 * Cuando se selecciona un nodo en el arbol de la izquierda también se resalta
	 * la linea del mismo en el editor
	 *
	 * @see	org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
	 *
	 * @param event .
	 *
	 *****************************************************************************/
	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		final ISelection selection = event.getSelection();
		// The cast assumes the viewer only ever holds TreeObject elements; an empty selection
		// gives a null first element and falls through to the superclass handler.
		final TreeObject treeobject = (TreeObject) ((IStructuredSelection) selection).getFirstElement();
		if (treeobject != null) {
			// The value is unboxed straight to int, so the attribute must always yield an Integer
			// for every node that can be selected; zero means the node has no line of its own.
			int line = (Integer) Attribute.getValue("linenumber", treeobject); //$NON-NLS-1$
			if (line == 0) {
				line = getStatementOwner(treeobject);
			}
			// Line numbers in the attribute are 1-based while IDocument lines are 0-based, so the
			// value is decremented before the lookup; a result of 0 from the parent walk means
			// nothing is highlighted.
			if (line > 0) {
				line--;
				try {
					IRegion region = editor.getDocument().getLineInformation(line);
					// The debug option is read once when the class loads, so changing it needs a
					// restart to take effect.
					if(useFullLine) {
						editor.setHighlightRange(region.getOffset(), region.getLength(), true);
					}else {
						// Only the source columns are selected: the selection starts srcStart
						// characters into the line and is clamped to what is left of it. For
						// example a 100-character line with offset 8 and source length 72 selects
						// characters 8 to 79, while an 50-character line selects only 42; a line
						// shorter than the offset selects nothing at its end.
						int srcStart = Math.min(scansource.getSourceOffset(), region.getLength());
						int maxwidth = scansource.getSourceLength();
						int regionwidth = region.getLength() - srcStart;
						if(maxwidth > regionwidth) maxwidth = regionwidth;
						editor.selectAndReveal(region.getOffset() + srcStart, maxwidth);
					}
				} catch (BadLocationException e) {
					// ---VOID---
				}
			}
		} else {
			super.selectionChanged(event);
		}
	}

	/*****************************************************************************
	 * @param key el nombre del atributo a modificar
	 * @param value el valor que se le va a dar al atributo
	 *
	 *****************************************************************************/
	public void setAttribute(String key, String value) {
		// A null value removes the key instead of storing null, so the map never holds null
		// values.
		if (value == null) {
			unsetAttribute(key);
		} else {
			// The map is created lazily, so getAttributes returns null until the first attribute
			// is set.
			if (attributes == null) attributes = new HashMap<String, String>();
			attributes.put(key, value);
		}
	}

	/**********************************************************************************
	 * Nuevo input (Arbol)
	 *
	 * @see com.ca.intertest.common.ITreeView#setInput(java.lang.object)
	 * @param editorInput el nuevo input del visor
	 *********************************************************************************/
	@Override
	public void setInput(Object editorInput) {
		input = editorInput;
		if (viewer != null) {
			viewer.setInput(editorInput);
		}
	}

	/**
	 * @param key el nombre del atributo a eliminar
	 *
	 */
	protected void unsetAttribute(String key) {
		if (attributes != null) attributes.remove(key);
	}

	/**********************************************************************************
	 * Devuelve la linea padre de cada uno de nodos para, por ejemplo, asignar
	 * el padre de las condiciones
	 *
	 * @param treeobject el TreeObject del cual se recupera el numero de linea buscando
	 * hacia atras en el árbol
	 *
	 * @return El número de la linea del elemento
	 **********************************************************************************/
	private int getStatementOwner(TreeObject treeobject) {
		// Walks up the ancestors until one carries a non-zero line number; reaching the root
		// without one returns 0, which callers treat as no line.
		TreeObject parent = treeobject.getParent();
		if (parent == null) return 0;
		int line = (Integer) Attribute.getValue("linenumber", parent); //$NON-NLS-1$
		if (line == 0) {
			return getStatementOwner(parent);
		}
		return line;
	}

	/*********************************************************************************
	 * Action que se ejecuta cuando se hace doble click sobre un nodo
	 *
 	 * Este Action muestra un mensaje con el texto de la linea.
 	 *********************************************************************************/
	private void hookDoubleClickAction() {
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				// Double-click reuses the context action so both follow the same enabled state.
				if (showlineAction.isEnabled()) showlineAction.run();
			}
		});
	}

	/*********************************************************************************
	 * MensajeBox con información de un nodo del arbol
	 *
 	 * Muestra un mensaje con el texto fuente de la linea.
 	 *********************************************************************************/
	private void makeActions() {
		showlineAction = new Action() {
			@Override
			public synchronized void run() {
				final IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
				final Object element = selection.getFirstElement();
				if (element instanceof TreeObject) {

					final TreeObject treeobject = (TreeObject) element;
					int line = (Integer) Attribute.getValue("linenumber", treeobject); //$NON-NLS-1$
					if (line == 0) {
						// es la linea del objeto padre
						line = getStatementOwner(treeobject);
					}
					if (line > 0) {
						// Busco la información de la linea
						int subStatement = (Integer) Attribute.getValue("statement_sub_number", treeobject); //$NON-NLS-1$
						line--;
						try {

							IRegion region = editor.getDocument().getLineInformation(line);
							int srcStart = scansource.getSourceOffset();
							int maxwidth = scansource.getSourceLength();
							int regionwidth = region.getLength() - srcStart;
							if (maxwidth > regionwidth) maxwidth = regionwidth;
							// The same clamping as in selectionChanged applies here, so the text
							// shown matches the range that a single click highlights.
							String linetxt = subStatement > 0 ? Messages.OutlinePage_NoSource
									: editor.getDocument().get(region.getOffset() + srcStart, maxwidth);

							MessageDialog.openInformation(getSite().getShell(), "Source Text", HexUtil.Squeeze(linetxt)); //$NON-NLS-1$
						} catch (BadLocationException e) {
							// ---VOID---
						}
					}
				}
			}
		};
		showlineAction.setText(Messages.OutlinePage_showline);
	}

	/*********************************************************************************
	 * Registra el menu contextual del Outlined de la traza.
	 *********************************************************************************/
	private void registerContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu"); //$NON-NLS-1$
		menuMgr.add(new Separator(IPageLayout.ID_OUTLINE));
		menuMgr.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
		Menu menu = menuMgr.createContextMenu(getControl());
		getControl().setMenu(menu);
		getSite().registerContextMenu(IPageLayout.ID_OUTLINE, menuMgr, viewer);
	}

	@SuppressWarnings("static-method")
	public boolean show(ShowInContext context) {
		return false;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.util.IPropertyChangeListener#propertyChange(org.eclipse.jface.util.PropertyChangeEvent)
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Only the outline property of this page's own debug file triggers a refresh; events from
		// other files are ignored.
		if(file.equals(event.getSource()) && "com.ca.intertest.property.outline".equals(event.getProperty())) { //$NON-NLS-1$
			Display display = getSite().getShell().getDisplay();
			// syncExec runs the refresh on the UI thread, because the event may arrive from
			// another thread and SWT widgets may only be touched from the display thread.
			display.syncExec(new Runnable() {
				@Override
				public void run() {
					viewer.refresh();
				}
			});
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.IPageBookViewPage#dispose()
	 */
	@Override
	public void dispose() {
		// The listener was added in the constructor, so it has to be removed here or the debug
		// file keeps this page alive and would refresh a disposed viewer.
		file.removePropertyChangeListener(this);
		super.dispose();
	}
}
