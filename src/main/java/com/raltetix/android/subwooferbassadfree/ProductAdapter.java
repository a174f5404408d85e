/*
 * Binds a list of Product values into RecyclerView rows. Each row view is inflated once and its
 * image and two text views are cached in a ProductViewHolder. Every bind then fills them from the
 * product at that position and loads the image by address through Picasso. It also sets a tap
 * listener that sends a view intent for the product's link.
 */
package com.raltetix.android.subwooferbassadfree;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Shows each product's image, name and type; a tap opens the product's link.
 */
public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductViewHolder> {
    private final Context context;
    /**
     * Stored as passed in and never copied, so changes to the caller's list reach getItemCount and
     * binding once the adapter is notified.
     */
    private final List<Product> products;

    public ProductAdapter(Context context, List<Product> products) {
        this.context = context;
        this.products = products;
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false: the parent only supplies layout params, and RecyclerView adds the
        // row itself.
        return new ProductViewHolder(LayoutInflater.from(context).inflate(R.layout.product_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int position) {
        final Product product = products.get(position);
        holder.name.setText(product.getName());
        holder.type.setText(product.getType());
        Picasso.with(context).load(product.getImageUrl()).into(holder.image);
        // Set again on every bind because holders are recycled; the listener captures this bind's
        // product, so a reused row opens the right link.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(product.getProductUrl())));
            }
        });
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    static class ProductViewHolder extends RecyclerView.ViewHolder {
        private final ImageView image;
        private final TextView name;
        private final TextView type;

        ProductViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.product_image);
            name = (TextView) itemView.findViewById(R.id.product_name);
            type = (TextView) itemView.findViewById(R.id.product_type);
        }
    }
}
