/*
 * Builds and manages one row of a folder tree. Each node carries an IconTreeItem with its label,
 * icon text resource, path and background code. createNodeView inflates the row and wires its
 * buttons. The add button attaches a child node, and the delete button removes the row's node
 * through the owning tree view. toggle swaps the arrow icon when the node expands or collapses,
 * using the arrow view captured during createNodeView, so it relies on that method having run
 * first.
 */
package com.zenderen.voicerecorder.gabriels.treeview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zenderen.voicerecorder.gabriels.R;
import com.github.johnkil.print.PrintView;
import com.unnamed.b.atv.model.TreeNode;

public class IconTreeItemHolder extends TreeNode.BaseNodeViewHolder<IconTreeItemHolder.IconTreeItem> {
    private TextView tvValue;
    private PrintView arrowView;

    public IconTreeItemHolder(Context context) {
        super(context);
    }

    @Override
    public View createNodeView(final TreeNode node, IconTreeItem value) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.layout_icon_node, null, false);
        tvValue = (TextView) view.findViewById(R.id.node_value);
        // The label comes straight from the item's text, and the icon glyph comes from the string
        // resource in icon.
        tvValue.setText(value.text);

        final PrintView iconView = (PrintView) view.findViewById(R.id.icon);
        iconView.setIconText(context.getResources().getString(value.icon));
        // 1 = internal storage, 2 = SD card, anything else = plain folder
        if (value.bg == 1) {
            iconView.setBackgroundResource(R.drawable.ic_internal_storage);
        } else if (value.bg == 2) {
            iconView.setBackgroundResource(R.drawable.ic_sd_card);
        } else {
            iconView.setBackgroundResource(R.drawable.ic_folder);
        }
        arrowView = (PrintView) view.findViewById(R.id.arrow_icon);

        // Alpha 0 makes the image content fully transparent, while the background resource set
        // above stays visible.
        iconView.setImageAlpha(0);

        //addFolder button setup
        View btnAdd = view.findViewById(R.id.btn_addFolder);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new folder's path is this row's path plus its name; bg 0 gives the plain folder
                // background.
                IconTreeItem newFolder = new IconTreeItem(R.string.ic_folder, "New Folder", ((IconTreeItem) node.getValue()).path + "/New Folder");
                TreeNode newFolderUI = new TreeNode(newFolder);
                // Each click adds another child with the same name and path, so repeated clicks
                // produce duplicate entries.
                getTreeView().addNode(node, newFolderUI);
            }
        });
        //delete button setup
        View btnDel = view.findViewById((R.id.btn_delete));
        btnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getTreeView().removeNode(node);
            }
        });

        // Rows at level 1 keep no delete button, so these nodes can't be removed from this row.
        if (node.getLevel() == 1) {
            view.findViewById(R.id.btn_delete).setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void toggle(boolean active) {
        // Down arrow when active, right arrow otherwise.
        arrowView.setIconText(context.getResources().getString(active ? R.string.ic_keyboard_arrow_down : R.string.ic_keyboard_arrow_right));
    }

    public static class IconTreeItem {
        /**
         * This holds a string resource id for the icon glyph, which createNodeView resolves
         * through getString.
         */
        public int icon;
        public String text;
        public String path;
        public int bg;

        /**
         * Without a bg argument the background code is 0, which gets the plain folder drawable.
         */
        public IconTreeItem(int icon, String text, String path) {
            this.icon = icon;
            this.text = text;
            this.path = path;
            this.bg = 0;
        }

        public IconTreeItem(int icon, String text, String path, int bg) {
            this.icon = icon;
            this.text = text;
            this.path = path;
            this.bg = bg;
        }
    }
}
