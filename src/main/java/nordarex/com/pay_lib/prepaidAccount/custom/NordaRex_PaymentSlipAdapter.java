/*
 * Shows payment cash-ins in a SectioningAdapter list with a sticky header per month.
 * setPaymentCashIns keeps the flat list and regroups it into Section objects, and the count,
 * header and bind callbacks read only those sections. Binding the last row of the last section can
 * call needsLoadMoreItems, and tapping a row calls onItemClick. Subclasses implement both of these
 * to load further pages and handle selection.
 */
package nordarex.com.pay_lib.prepaidAccount.custom;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.prepaidAccount.model.NordaRex_Statement_PaymentCashIn;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.zakariya.stickyheaders.SectioningAdapter;

/**
 * Abstract because paging and click handling are left to subclasses.
 */
public abstract class NordaRex_PaymentSlipAdapter extends SectioningAdapter {

    /**
     * Flag to control whether custom/debugging things should be drawn.
     */
    static final boolean USE_DEBUG_APPEARANCE = false;
    private final String WITHDRAWAL = "withdrawal";
    private final String DEPOSIT = "deposit";
    private final String P2PTRANSFER = "p2pTransfer";
    private final String PAYMENT = "payment";
    private final String CASHIN = "paymentCashIn";
    private final String CASHBACK = "cashback";


    /**
     * Short day/month pattern for row dates, for example 07/03. Month names for headers come from
     * getFormattedDate instead.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM");
    /**
     * Brazilian real formatter used for row amounts.
     */
    NumberFormat currency = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));

    /**
     * Sections of payment slips shown by the adapter, one per month
     */
    ArrayList<Section> sections;

    /**
     * Flat list of every loaded cash-in, as given to setPaymentCashIns. It is unset until that
     * call, and its size, not the size of the last section, decides whether another page is
     * requested.
     */
    ArrayList<NordaRex_Statement_PaymentCashIn> paymentsCashIns;

    /**
     * a reference to the app's context
     */
    private Context context;

    private final FragmentManager fm;

    /**
     * Paging threshold: more items are asked for only once the flat list holds at least this many.
     */
    private int minimumItensForReload;

    private boolean showingDetails;

    public NordaRex_PaymentSlipAdapter(Context context, FragmentManager fm) {
        this.sections = new ArrayList<>();
        this.context = context;
        this.fm = fm;
        // Default threshold of 30 applies until setMinimumItensForReload changes it.
        this.minimumItensForReload = 30;
    }

    public ArrayList<NordaRex_Statement_PaymentCashIn> getPaymentsCashIns() {
        return paymentsCashIns;
    }

    public void setMinimumItensForReload(int minimumItensForReload) {
        this.minimumItensForReload = minimumItensForReload;
    }

    /**
     * Appends only to the flat list, so sections stay as they were until setPaymentCashIns runs
     * again. It needs setPaymentCashIns to have set the list first.
     */
    public void addItem(NordaRex_Statement_PaymentCashIn item) {
        paymentsCashIns.add(item);
    }


    /**
     * Sections split whenever the month number changes between consecutive items, so the list must
     * already be ordered by date. The year is ignored: January 2017 directly followed by January
     * 2018 ends up in one section.
     */
    public void setPaymentCashIns(ArrayList<NordaRex_Statement_PaymentCashIn> paymentsCashIns) {
        this.paymentsCashIns = paymentsCashIns;

        // Sections are rebuilt from scratch on each call, so earlier groupings never remain.
        sections.clear();

        // An empty list leaves no sections, but the adapter is still notified so the view clears.
        if (paymentsCashIns.size() > 0) {
            // Real months run from 1 to 12, so starting at 0 makes the first item always open a
            // section.
            int currentMonth = 0;

            Section currentSection = null;
            int month = 0;
            for (NordaRex_Statement_PaymentCashIn paymentCashIn : this.paymentsCashIns) {
                Date createdAt = paymentCashIn.getCreatedAt();

                month = getMonth(createdAt);
                if (month != currentMonth) {
                    // A finished section is stored only when a new month begins. The last one is
                    // added after the loop.
                    if (currentSection != null)
                        sections.add(currentSection);

                    currentSection = new Section();
                    currentSection.alpha = getFormattedDate(createdAt);
                    currentMonth = month;
                }

                if (currentSection != null) {
                    currentSection.paymentsCashIns.add(paymentCashIn);
                }
            }
            // After a non-empty loop currentSection is always set, so this stores the final run.
            sections.add(currentSection);
        }

        // Notifies the adapter of every section at once, because the section structure may have
        // changed completely.
        notifyAllSectionsDataSetChanged();
    }

    @Override
    public int getNumberOfSections() {
        return sections.size();
    }

    @Override
    public int getNumberOfItemsInSection(int sectionIndex) {
        return sections.get(sectionIndex).paymentsCashIns.size();
    }

    @Override
    public boolean doesSectionHaveHeader(int sectionIndex) {
        // Every section shows its month header, and none has a footer.
        return true;
    }

    @Override
    public boolean doesSectionHaveFooter(int sectionIndex) {
        return false;
    }

    @Override
    public ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.nordarex_payment_slip_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.nordarex_statement_header, parent, false);
        return new HeaderViewHolder(view);
    }

    @Override
    public void onBindItemViewHolder(SectioningAdapter.ItemViewHolder viewHolder, final int sectionIndex, int itemIndex, int itemType) {
        // sectionIndex and itemIndex address the Section lists built in setPaymentCashIns, not the
        // flat list.
        final Section s = sections.get(sectionIndex);
        ItemViewHolder ivh = (ItemViewHolder) viewHolder;

        final NordaRex_Statement_PaymentCashIn payment = s.paymentsCashIns.get(itemIndex);

        // Colours and icon are reset on every bind because view holders are recycled. Without
        // this, a row reused from a status-1 item would keep the credit colours.
        ivh.tv_payment_slip_status.setTextColor(context.getResources().getColor(R.color.colorStrongGrey));
        ivh.tv_payment_slip_date.setTextColor(context.getResources().getColor(R.color.colorStrongGrey));
        ivh.tv_payment_slip_value.setTextColor(context.getResources().getColor(R.color.colorStrongGrey));

        // Row status text comes from getStatusText, so 0 and unknown codes both read "Pendente".
        ivh.tv_payment_slip_status.setText(getStatusText(payment.getStatus()));
        ivh.tv_payment_slip_date.setText(dateFormat.format(payment.getCreatedAt()));
        // The amount is in cents. For example, 12345 becomes 123.45 and is formatted in reais, and
        // the replace puts a space after the "R$" symbol.
        ivh.tv_payment_slip_value.setText(currency.format(payment.getPayment().getAmount() / 100.0).replace("R$", "R$ "));

        Drawable drawable_payment_cashin = ContextCompat.getDrawable(context, R.drawable.nordarex_prepaid_icon_payment_slip);
        drawable_payment_cashin.setColorFilter(new PorterDuffColorFilter
                (ContextCompat.getColor(context, R.color.nordarexPrepaidGrey), PorterDuff.Mode.MULTIPLY));
        ivh.img_payment_slip_icon.setImageDrawable(drawable_payment_cashin);

        // Status 1, shown as "Concluído", switches text and icon tint to the credit colours.
        if (payment.getStatus() == 1) {
            ivh.tv_payment_slip_status.setTextColor(context.getResources().getColor(R.color.nordaRexPrepaidStatementCreditTextColor));
            ivh.tv_payment_slip_date.setTextColor(context.getResources().getColor(R.color.nordaRexPrepaidStatementCreditTextColor));
            ivh.tv_payment_slip_value.setTextColor(context.getResources().getColor(R.color.nordaRexPrepaidStatementCreditTextColor));
            Drawable drawable_payment_slip = ContextCompat.getDrawable(context, R.drawable.nordarex_prepaid_icon_payment_slip);
            drawable_payment_slip.setColorFilter(new PorterDuffColorFilter
                    (ContextCompat.getColor(context, R.color.nordaRexPrepaidStatementCreditIconColor), PorterDuff.Mode.MULTIPLY));
            ivh.img_payment_slip_icon.setImageDrawable(drawable_payment_slip);
        }

        // Last item of the last section: ask for the next page
        Date createdAt = payment.getPayment().getCreatedAt();
        // The date passed on comes from the nested payment, not from the cash-in's own createdAt
        // used for grouping.
        if (sectionIndex == sections.size() - 1) {
            if (itemIndex == getNumberOfItemsInSection(sectionIndex) - 1) {

                // With the default threshold, a list of 20 items never triggers this, while a list
                // of 30 or more does each time its last row is bound.
                if (paymentsCashIns.size() >= minimumItensForReload)
                    needsLoadMoreItems(createdAt);

            }
        }

        // The listener captures this row's payment, so a rebind replaces it with the new item's
        // listener.
        ivh.linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(payment);
            }
        });

        // Reapplies the library fonts to the freshly bound row.
        NordaRex_SystemUtils.overrideFonts(context, viewHolder.itemView);
    }

    /**
     * Called during binding of the very last row, with the date described above. Fetching and
     * appending are up to the subclass.
     */
    public abstract void needsLoadMoreItems(Date createdAt);

    /**
     * Receives the cash-in of the tapped row.
     */
    public abstract void onItemClick(NordaRex_Statement_PaymentCashIn selected);


    @Override
    public void onBindHeaderViewHolder(SectioningAdapter.HeaderViewHolder viewHolder, int sectionIndex, int headerType) {
        final Section s = sections.get(sectionIndex);
        HeaderViewHolder hvh = (HeaderViewHolder) viewHolder;
        // The header shows the month label stored when the section was created, for example "Março
        // de 2018".
        hvh.titleTextView.setText(s.alpha);

        NordaRex_SystemUtils.overrideFonts(context, viewHolder.itemView);
    }

    @Override
    public GhostHeaderViewHolder onCreateGhostHeaderViewHolder(ViewGroup parent) {
        // The ghost header is a bare full-width view with no content.
        View v = new View(parent.getContext());
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new GhostHeaderViewHolder(v);
    }


    private String pad(int times) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < times; i++) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * One run of consecutive items with the same month. alpha holds its header title.
     */
    private class Section {
        String alpha;
        ArrayList<NordaRex_Statement_PaymentCashIn> paymentsCashIns;

        Section() {
            paymentsCashIns = new ArrayList<>();
        }
    }

    /**
     * Looks up the row's child views once, so binding only sets their content.
     */
    public class ItemViewHolder extends SectioningAdapter.ItemViewHolder {
        LinearLayout linearLayout;
        ImageView img_payment_slip_icon;
        TextView tv_payment_slip_status;
        TextView tv_payment_slip_date;
        TextView tv_payment_slip_value;

        public ItemViewHolder(View itemView) {
            super(itemView);
            linearLayout = (LinearLayout) itemView.findViewById(R.id.linearLayout);
            img_payment_slip_icon = (ImageView) itemView.findViewById(R.id.img_payment_slip_icon);
            tv_payment_slip_status = (TextView) itemView.findViewById(R.id.tv_payment_slip_status);
            tv_payment_slip_date = (TextView) itemView.findViewById(R.id.tv_payment_slip_date);
            tv_payment_slip_value = (TextView) itemView.findViewById(R.id.tv_payment_slip_value);

        }
    }

    public class HeaderViewHolder extends SectioningAdapter.HeaderViewHolder {
        TextView titleTextView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            titleTextView = (TextView) itemView.findViewById(R.id.tv_statement_header_title);
        }
    }

    private int getMonth(String date) {
        return Integer.valueOf(date.substring(3, 5));
    }

    private int getMonth(Date date) {
        // Formats the month as two digits and parses it: "03" becomes 3.
        return Integer.valueOf((String) DateFormat.format("MM", date));
    }

    /**
     * Builds the Portuguese month name plus the four-digit year. A month code outside 1 to 12
     * yields an empty string.
     */
    private String getFormattedDate(Date date) {
        String m = (String) DateFormat.format("MM", date);
        String y = (String) DateFormat.format("yyyy", date);

        switch (Integer.valueOf(m)) {
            case 1:
                return "Janeiro de " + y;
            case 2:
                return "Fevereiro de " + y;
            case 3:
                return "Março de " + y;
            case 4:
                return "Abril de " + y;
            case 5:
                return "Maio de " + y;
            case 6:
                return "Junho de " + y;
            case 7:
                return "Julho de " + y;
            case 8:
                return "Agosto de " + y;
            case 9:
                return "Setembro de " + y;
            case 10:
                return "Outubro de " + y;
            case 11:
                return "Novembro de " + y;
            case 12:
                return "Dezembro de " + y;
        }
        return "";
    }




    private String getPaymentStatusText(int status) {
        switch (status) {
            case 0:
                return "Aguardando pagamento";
            case 1:
                return "Em processamento";
            case 2:
                return "Pagamento não aprovado";
            case 3:
                return "Pagamento efetuado";
            case 4:
                return "Em cancelamento";
            case 5:
                return "Cancelada";
            case 6:
                return "Cancelamento não realizado";
            case 7:
                return "Pagamento contestado. Em processo de analise.";
            case 8:
                return "Contestação aprovada";
            case 9:
                return "Em processamento";
        }
        return "Pendente";
    }

    /**
     * Maps cash-in status codes to labels: 1 gives "Concluído", 2 gives "Cancelado", and 0 or any
     * other code gives "Pendente".
     */
    private String getStatusText(int status) {
        switch (status) {
            case 0:
                return "Pendente";
            case 1:
                return "Concluído";
            case 2:
                return "Cancelado";
        }
        return "Pendente";
    }


}
