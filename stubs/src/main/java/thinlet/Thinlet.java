/*
 * Plain stand-in for the Thinlet XML user-interface toolkit (a renderer that no registry serves),
 * written from RAE's calls. A view's widgets are Widget objects that hold their properties;
 * panels, dialogs, labels, buttons, text fields and text areas are shown as AWT components, and
 * a table as one component that paints its header and rows.
 */
package thinlet;

import java.awt.Button;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.SystemColor;
import java.awt.TextArea;
import java.awt.TextComponent;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Thinlet extends Container
{
	/** Height of a table's row, in pixels */
	private static final int ROW = 20;

	/** A widget: its class ("panel", "row"...), properties, parent and children */
	private static class Widget
	{
		final String type;
		final Map<String, Object> p = new ConcurrentHashMap<>();
		final List<Widget> kids = new CopyOnWriteArrayList<>();
		Widget parent;
		/** The component that shows it; null for a header, column, row or cell */
		Component c;
		/** What its parent's component holds: c, or the scroll pane around a table */
		Component box;

		Widget(String type)
		{
			this.type = type;
		}
	}

	/** The widgets added to the Thinlet itself */
	private final Widget desktop = new Widget("desktop");

	private ResourceBundle bundle;

	public Thinlet()
	{
		desktop.c = desktop.box = this;
	}

	/** A dialog stands centred over the other widgets, which fill the Thinlet */
	public void doLayout()
	{
		for (Widget w : desktop.kids)
		{
			if (w.type.equals("dialog"))
			{
				Dimension d = w.c.getPreferredSize();
				int height = integer(w, "height", d.height);
				w.c.setBounds((getWidth() - d.width) / 2, (getHeight() - height) / 2, d.width,
						height);
			}
			else
				w.c.setBounds(0, 0, getWidth(), getHeight());
		}
	}

	/** An element with i18n="true" takes its text from this bundle, by the key it gives */
	public void setResourceBundle(ResourceBundle bundle)
	{
		this.bundle = bundle;
	}

	/** Reads the XML view at path, relative to the class's package, and returns its root */
	public Object parse(String path) throws Exception
	{
		try (InputStream in = getClass().getResourceAsStream(path))
		{
			return build(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getDocumentElement());
		}
	}

	private Widget build(Element e)
	{
		Widget w = (Widget) create(e.getTagName());
		boolean i18n = e.getAttribute("i18n").equals("true");
		NamedNodeMap attributes = e.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
		{
			String key = attributes.item(i).getNodeName(), value = attributes.item(i).getNodeValue();
			put(w, key, (i18n && key.equals("text")) ? bundle.getString(value) : value);
		}
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				add(w, build((Element) n), -1);
		return w;
	}

	/** Creates a widget of the class: panel, dialog, label, button, textfield, textarea, table... */
	public Object create(String classname)
	{
		Widget w = new Widget(classname);
		switch (classname)
		{
			case "panel":
			case "dialog":
				w.c = new Panel(new GridBagLayout());
				break;
			case "label":
				w.c = new Label();
				break;
			case "button":
				Button button = new Button();
				button.addActionListener(e -> invoke(w));
				w.c = button;
				break;
			case "textfield":
				w.c = new TextField();
				break;
			case "textarea":
				w.c = new TextArea("", 5, 40, TextArea.SCROLLBARS_VERTICAL_ONLY);
				break;
			case "table":
				w.c = new Table(w);
				ScrollPane scroll = new ScrollPane();
				scroll.add(w.c);
				w.box = scroll;
				break;
		}
		if (w.box == null)
			w.box = w.c;
		return w;
	}

	public void add(Object component)
	{
		add(desktop, component, -1);
	}

	public void add(Object parent, Object component)
	{
		add(parent, component, -1);
	}

	/** Adds the widget to the parent at index, or last when index is negative */
	public void add(Object parent, Object component, int index)
	{
		Widget p = (Widget) parent, w = (Widget) component;
		w.parent = p;
		if (w.type.equals("header"))
			p.p.put("header", w);
		else
			p.kids.add((index < 0) ? p.kids.size() : index, w);
		if (p == desktop)
			// the newest on top, as a dialog over the main panel
			super.add(w.box, 0);
		else if (w.box != null)
			((Container) p.c).add(w.box, cell(p, w, p.kids.indexOf(w)));
		changed(p);
	}

	/** A panel's children fill its grid of "columns" columns (0: all in one row) in turn */
	private GridBagConstraints cell(Widget panel, Widget w, int index)
	{
		int columns = integer(panel, "columns", 0);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = (columns == 0) ? index : index % columns;
		c.gridy = (columns == 0) ? 0 : index / columns;
		c.weightx = integer(w, "weightx", 0);
		c.weighty = integer(w, "weighty", 0);
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(2, 2, 2, 2);
		return c;
	}

	public void remove(Object component)
	{
		Widget w = (Widget) component;
		if (w.parent == null)
			return;
		w.parent.kids.remove(w);
		if (w.box != null && w.box.getParent() != null)
			w.box.getParent().remove(w.box);
		changed(w.parent);
	}

	public void removeAll(Object component)
	{
		for (Widget w : ((Widget) component).kids)
			remove(w);
	}

	/** The first widget of that name, or null */
	public Object find(String name)
	{
		return find(desktop, name);
	}

	private Widget find(Widget w, String name)
	{
		if (name.equals(w.p.get("name")))
			return w;
		for (Widget kid : w.kids)
		{
			Widget found = find(kid, name);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The child at index (a table's row, a row's cell), or null when out of range */
	public Object getItem(Object component, int index)
	{
		List<Widget> kids = ((Widget) component).kids;
		return (index >= 0 && index < kids.size()) ? kids.get(index) : null;
	}

	/** The index of the table's first selected row, or -1 */
	public int getSelectedIndex(Object component)
	{
		List<Widget> kids = ((Widget) component).kids;
		for (int i = 0; i < kids.size(); i++)
			if (bool(kids.get(i), "selected"))
				return i;
		return -1;
	}

	public Object getSelectedItem(Object component)
	{
		return getItem(component, getSelectedIndex(component));
	}

	public void setString(Object component, String key, String value)
	{
		put((Widget) component, key, value);
	}

	/** A text never set reads as "" */
	public String getString(Object component, String key)
	{
		Widget w = (Widget) component;
		if (key.equals("text") && w.c instanceof TextComponent)
			return ((TextComponent) w.c).getText();
		Object value = w.p.get(key);
		return (value == null) ? "" : value.toString();
	}

	public void setInteger(Object component, String key, int value)
	{
		put((Widget) component, key, value);
	}

	public void setBoolean(Object component, String key, boolean value)
	{
		put((Widget) component, key, value);
	}

	public void setColor(Object component, String key, Color value)
	{
		put((Widget) component, key, value);
	}

	public void setIcon(Object component, String key, Image value)
	{
		put((Widget) component, key, value);
	}

	/** The image at path, relative to the class's package, or null when it can't be read */
	public Image getIcon(String path)
	{
		try (InputStream in = getClass().getResourceAsStream(path))
		{
			return Toolkit.getDefaultToolkit().createImage(in.readAllBytes());
		} catch (Exception e)
		{
			return null;
		}
	}

	/** Called when the window closes: true lets it close */
	public boolean destroy()
	{
		return true;
	}

	/** Sets a property and shows it on the widget's component */
	private void put(Widget w, String key, Object value)
	{
		if (value == null)
			w.p.remove(key);
		else
			w.p.put(key, value);
		if (w.c != null)
		{
			String text = String.valueOf(value);
			switch (key)
			{
				case "text":
					if (w.c instanceof TextComponent)
						((TextComponent) w.c).setText(text);
					else if (w.c instanceof Button)
						((Button) w.c).setLabel(text);
					else if (w.c instanceof Label)
						((Label) w.c).setText(text);
					break;
				case "enabled":
					w.c.setEnabled(Boolean.parseBoolean(text));
					break;
				case "visible":
					w.box.setVisible(Boolean.parseBoolean(text));
					break;
				case "editable":
					((TextComponent) w.c).setEditable(Boolean.parseBoolean(text));
					break;
				case "start":
				case "end":
					((TextComponent) w.c).setCaretPosition(Integer.parseInt(text));
					break;
			}
		}
		changed(w);
	}

	/** Lays out and repaints the component that shows the widget, or its nearest parent's */
	private void changed(Widget w)
	{
		for (; w != null; w = w.parent)
			if (w.c != null)
			{
				w.c.invalidate();
				validate();
				w.c.repaint();
				return;
			}
	}

	/** Calls the public no-argument method named by the widget's action */
	private void invoke(Widget w)
	{
		Object action = w.p.get("action");
		if (action != null)
			try
			{
				// Only a bare method name works in this stub. Thinlet itself also accepts
				// arguments in the action, as in "OnButton(this)".
				getClass().getMethod(action.toString()).invoke(this);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
	}

	private static int integer(Widget w, String key, int otherwise)
	{
		Object value = w.p.get(key);
		return (value == null) ? otherwise : Integer.parseInt(value.toString());
	}

	private static boolean bool(Widget w, String key)
	{
		return Boolean.parseBoolean(String.valueOf(w.p.get(key)));
	}

	/** Paints a table's header and rows; a click selects a row and calls the table's action */
	private class Table extends Canvas
	{
		private final Widget table;

		Table(Widget table)
		{
			this.table = table;
			addMouseListener(new MouseAdapter()
			{
				public void mousePressed(MouseEvent e)
				{
					int index = e.getY() / ROW - 1;
					if (index < 0 || index >= table.kids.size())
						return;
					for (Widget row : table.kids)
						row.p.put("selected", table.kids.indexOf(row) == index);
					repaint();
					invoke(table);
				}
			});
		}

		private List<Widget> columns()
		{
			Widget header = (Widget) table.p.get("header");
			return (header == null) ? List.of() : header.kids;
		}

		public Dimension getPreferredSize()
		{
			int width = 0;
			for (Widget column : columns())
				width += integer(column, "width", 100);
			return new Dimension(width, (table.kids.size() + 1) * ROW);
		}

		public void paint(Graphics g)
		{
			List<Widget> rows = new ArrayList<>(table.kids);
			List<Widget> columns = columns();
			for (int r = 0; r <= rows.size(); r++)
			{
				List<Widget> cells = (r == 0) ? columns : rows.get(r - 1).kids;
				Color back = (r == 0) ? Color.lightGray
						: bool(rows.get(r - 1), "selected") ? SystemColor.textHighlight : Color.white;
				int x = 0, y = r * ROW;
				for (int i = 0; i < columns.size() && i < cells.size(); i++)
				{
					Widget cell = cells.get(i);
					int width = integer(columns.get(i), "width", 100);
					g.setColor((Color) cell.p.getOrDefault("background", back));
					g.fillRect(x, y, width, ROW);
					Image icon = (Image) cell.p.get("icon");
					if (icon != null)
						g.drawImage(icon, x + 2, y + 2, this);
					g.setColor((Color) cell.p.getOrDefault("foreground", Color.black));
					g.drawString(getString(cell, "text"), x + ((icon != null) ? 20 : 2), y + ROW - 6);
					g.setColor(Color.gray);
					g.drawRect(x, y, width, ROW);
					x += width;
				}
			}
		}
	}
}
