/*
 * Turns a flat, date-ordered list of prepaid-account statement entries into month sections for a
 * sticky-header list, and binds each entry to a row. setStatement keeps the list and rebuilds the
 * sections. The section, item and header callbacks then read those sections by index, so nothing
 * is shown until setStatement has been called. Row binding switches on the entry's type string to
 * pick the title, status text, amount in cents, icon and credit or debit colours, using the
 * private lookup helpers below. Binding the final row may call needsLoadMoreItems, and tapping a
 * row calls onItemClick; both are left to subclasses.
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
import nordarex.com.pay_lib.prepaidAccount.model.NordaRex_Statement;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.zakariya.stickyheaders.SectioningAdapter;

/**
 * Groups statement entries into one section per month, each with a header. Each row shows the
 * entry's kind, status, day and amount, green for money in and red for money out. Subclasses
 * supply paging through needsLoadMoreItems and selection through onItemClick.
 */
public abstract class NordaRex_StatementListAdapter extends SectioningAdapter {

    /**
     * Type keys compared with entry.getType() here and in getCreatedAt. A type that matches none
     * of them keeps the row defaults and has no date.
     */
    private final String WITHDRAWAL = "withdrawal";
    private final String DEPOSIT = "deposit";
    private final String P2PTRANSFER = "p2pTransfer";
    private final String PAYMENT = "payment";
    private final String CASHIN = "paymentCashIn";
    private final String CASHBACK = "cashback";

    /**
     * Rows show only day and month, e.g. "05/07"; the year appears in the month header.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM");
    /**
     * Formats amounts as Brazilian reais once the row binding has converted them from cents.
     */
    NumberFormat currency = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));

    /**
     * Sections of statement entries shown by the adapter, one per month
     */
    ArrayList<Section> sections;

    /**
     * The flat list last passed to setStatement. Its total size, not a section's, decides whether
     * more pages are requested.
     */
    ArrayList<NordaRex_Statement> statement;

    /**
     * Used to resolve the row colours and icon drawables while binding.
     */
    private Context context;

    private final FragmentManager fm;

    /**
     * The minimum number of loaded entries before the last row asks for more. A smaller total is
     * the end of the list.
     */
    private int minimumItensForReload;

    /**
     * Starts with no entries and no sections, and with a paging threshold of 30 entries.
     */
    public NordaRex_StatementListAdapter(Context context, FragmentManager fm) {
        this.sections = new ArrayList<>();
        this.statement = new ArrayList<>();
        this.context = context;
        this.fm = fm;
        this.minimumItensForReload = 30;
    }

    /**
     * Returns the list object the adapter holds, not a copy.
     */
    public ArrayList<NordaRex_Statement> getStatement() {
        return statement;
    }

    /**
     * Only later binds of the last row check the new threshold.
     */
    public void setMinimumItensForReload(int minimumItensForReload) {
        this.minimumItensForReload = minimumItensForReload;
    }

    /**
     * The list must be ordered by date, newest first: a section closes whenever the month changes
     * between consecutive entries.
     */
    public void setStatement(ArrayList<NordaRex_Statement> statement) {
        this.statement = statement;

        // Sections are rebuilt from scratch on every call, so the whole list must be passed, not
        // only a new page.
        sections.clear();

        String currentMonth = null;
        Section currentSection = null;
        for (NordaRex_Statement entry : statement) {
            Date createdAt = getCreatedAt(entry);
            // Keying by year and month keeps July 2017 and July 2018 apart. An undated entry takes
            // the current month, so it joins the section already open.
            String month = createdAt == null ? currentMonth : (String) DateFormat.format("yyyyMM", createdAt);

            // Trace: entries dated 15/07/2017, 02/07/2017 and 28/06/2017 give keys 201707, 201707
            // and 201706. That makes two sections: "Julho de 2017" with two rows and "Junho de
            // 2017" with one. An order such as July, June, July gives three sections with two July
            // headers. An undated first entry opens a section with an empty title.
            if (currentSection == null || (month != null && !month.equals(currentMonth))) {
                currentSection = new Section();
                currentSection.alpha = createdAt == null ? "" : getFormattedDate(createdAt);
                sections.add(currentSection);
                currentMonth = month;
            }
            currentSection.statement.add(entry);
        }

        // Tells the sectioning base class that the sections changed, so the list is laid out again
        // from the new sections.
        notifyAllSectionsDataSetChanged();
    }

    @Override
    public int getNumberOfSections() {
        return sections.size();
    }

    @Override
    public int getNumberOfItemsInSection(int sectionIndex) {
        return sections.get(sectionIndex).statement.size();
    }

    @Override
    public boolean doesSectionHaveHeader(int sectionIndex) {
        // Every month section shows its header, and none has a footer.
        return true;
    }

    @Override
    public boolean doesSectionHaveFooter(int sectionIndex) {
        return false;
    }

    @Override
    public ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.nordarex_statement_item, parent, false);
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
        final Section s = sections.get(sectionIndex);
        ItemViewHolder ivh = (ItemViewHolder) viewHolder;

        final NordaRex_Statement entry = s.statement.get(itemIndex);

        String title = entry.getType();
        String status = "";
        // Defaults used when the type matches no case: the raw type as the title, no status, a
        // zero amount, the receipt icon and credit colours.
        int amount = 0;
        int icon = R.drawable.nordarex_prepaid_icon_receipt;
        boolean credit = true;

        // String.valueOf turns a null type into the text "null". That text matches no case, so the
        // switch does not throw.
        switch (String.valueOf(entry.getType())) {
            case WITHDRAWAL:
                title = "Saque";
                amount = entry.getWithdrawal().getAmount();
                status = getStatusText(entry.getWithdrawal().getStatus());
                icon = R.drawable.nordarex_prepaid_icon_withdrawal;
                credit = false;
                break;
            case DEPOSIT:
                // The credited value: the deposit minus its fee.
                title = "Depósito";
                // Worked example: 10000 cents with a 250 fee gives 9750, shown as 97,50 reais.
                amount = entry.getDeposit().getAmount() - entry.getDeposit().getFeeAmount();
                status = getStatusText(entry.getDeposit().getStatus());
                icon = R.drawable.nordarex_prepaid_icon_deposit;
                break;
            case P2PTRANSFER:
                // A positive amount was received, any other was sent.
                amount = entry.getP2pTransfer().getAmount();
                // An amount of exactly 0 is therefore shown in debit colours with the transfer
                // icon.
                credit = amount > 0;
                title = entry.getP2pTransfer().getPeerName() != null ? entry.getP2pTransfer().getPeerName() : "Transferência";
                status = (credit ? "Transferência recebida" : "Transferência enviada");
                icon = credit ? R.drawable.nordarex_prepaid_icon_receipt : R.drawable.nordarex_prepaid_icon_transfer;
                break;
            case PAYMENT:
                // Uses the merchant's name when merchant info exists, otherwise the generic
                // payment title.
                title = entry.getPayment().getMerchantInfo() != null ? entry.getPayment().getMerchantInfo().getName() : "Pagamento";
                amount = entry.getPayment().getAmount();
                status = getPaymentStatusText(entry.getPayment().getStatus());
                icon = getPaymentModeIcon(entry.getPayment().getPaymentMode());
                credit = false;
                break;
            case CASHIN:
                // Cash-in entries take their title, amount and icon from the payment they wrap,
                // but their status from the cash-in record itself.
                title = getPaymentModeText(entry.getPaymentCashIn().getPayment().getPaymentMode());
                amount = entry.getPaymentCashIn().getPayment().getAmount();
                status = getStatusText(entry.getPaymentCashIn().getStatus());
                icon = getPaymentModeIcon(entry.getPaymentCashIn().getPayment().getPaymentMode());
                break;
            // Cashback keeps the default receipt icon and credit colours.
            case CASHBACK:
                title = "Cashback";
                amount = entry.getCashback().getAmount();
                status = getStatusText(entry.getCashback().getStatus());
                break;
        }

        // Credit picks the credit pair of text and icon colours, debit picks the other pair.
        int textColor = ContextCompat.getColor(context, credit ? R.color.nordaRexPrepaidStatementCreditTextColor : R.color.nordaRexPrepaidStatementDebitTextColor);
        int iconColor = ContextCompat.getColor(context, credit ? R.color.nordaRexPrepaidStatementCreditIconColor : R.color.nordaRexPrepaidStatementDebitIconColor);

        // mutate gives this row its own drawable state, so the colour filter does not tint other
        // views that use the same icon resource.
        Drawable drawable = ContextCompat.getDrawable(context, icon).mutate();
        drawable.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.MULTIPLY));
        ivh.img_statement_icon.setImageDrawable(drawable);

        ivh.tv_statement_title.setText(title);
        ivh.tv_statement_status.setText(status);
        Date createdAt = getCreatedAt(entry);
        ivh.tv_statement_date.setText(createdAt != null ? dateFormat.format(createdAt) : "");
        // Cents to reais, without sign: the colour tells money in from money out.
        ivh.tv_statement_value.setText(currency.format(amount / 100.0).replace("R$", "R$ ").replace("-", ""));
        // Example for the value set above: 12345 cents becomes 123.45 and is shown as 123,45
        // reais. A withdrawal of 5000 shows 50,00 reais, and only this colour marks it as money
        // out.
        ivh.tv_statement_value.setTextColor(textColor);

        // Last row of the last section: ask for the next page, from this entry's date on.
        if (sectionIndex == sections.size() - 1 && itemIndex == getNumberOfItemsInSection(sectionIndex) - 1) {
            // With the default threshold of 30, a list of 30 or more entries asks for more, while
            // 12 entries are taken as the whole statement. The request repeats each time this last
            // row is bound again, and an undated last entry never triggers it.
            if (statement.size() >= minimumItensForReload && createdAt != null)
                needsLoadMoreItems(createdAt);
        }

        // Rows are recycled, so the listener is replaced on each bind to point at the entry now
        // shown.
        ivh.linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(entry);
            }
        });

        NordaRex_SystemUtils.overrideFonts(context, viewHolder.itemView);
    }

    /**
     * Receives the date of the final loaded entry as the point to continue from; under the
     * newest-first order, that is the oldest entry.
     */
    public abstract void needsLoadMoreItems(Date createdAt);

    /**
     * Called with the entry of the tapped row.
     */
    public abstract void onItemClick(NordaRex_Statement selected);

    @Override
    public void onBindHeaderViewHolder(SectioningAdapter.HeaderViewHolder viewHolder, int sectionIndex, int headerType) {
        final Section s = sections.get(sectionIndex);
        HeaderViewHolder hvh = (HeaderViewHolder) viewHolder;
        // Shows the month title built in setStatement, which is empty for a section opened by an
        // undated entry.
        hvh.titleTextView.setText(s.alpha);

        NordaRex_SystemUtils.overrideFonts(context, viewHolder.itemView);
    }

    /**
     * One month of entries: alpha holds the header title, and statement holds the rows in list
     * order.
     */
    private class Section {
        String alpha;
        ArrayList<NordaRex_Statement> statement;

        Section() {
            statement = new ArrayList<>();
        }
    }

    /**
     * Finds the row's views once per holder, so binding only sets their contents.
     */
    public class ItemViewHolder extends SectioningAdapter.ItemViewHolder {
        LinearLayout linearLayout;
        ImageView img_statement_icon;
        TextView tv_statement_title;
        TextView tv_statement_status;
        TextView tv_statement_date;
        TextView tv_statement_value;

        public ItemViewHolder(View itemView) {
            super(itemView);
            linearLayout = (LinearLayout) itemView.findViewById(R.id.linearLayout);
            img_statement_icon = (ImageView) itemView.findViewById(R.id.img_statement_icon);
            tv_statement_title = (TextView) itemView.findViewById(R.id.tv_statement_title);
            tv_statement_status = (TextView) itemView.findViewById(R.id.tv_statement_status);
            tv_statement_date = (TextView) itemView.findViewById(R.id.tv_statement_date);
            tv_statement_value = (TextView) itemView.findViewById(R.id.tv_statement_value);
        }
    }

    public class HeaderViewHolder extends SectioningAdapter.HeaderViewHolder {
        TextView titleTextView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            titleTextView = (TextView) itemView.findViewById(R.id.tv_statement_header_title);
        }
    }

    /**
     * The date of the entry's own record, or null for a type without one.
     */
    private Date getCreatedAt(NordaRex_Statement entry) {
        // Reads the date from the sub-record that matches the type. A type without one of the
        // known keys gives null, so setStatement and the row binding treat it as undated.
        switch (String.valueOf(entry.getType())) {
            case WITHDRAWAL:
                return entry.getWithdrawal().getCreatedAt();
            case DEPOSIT:
                return entry.getDeposit().getCreatedAt();
            case P2PTRANSFER:
                return entry.getP2pTransfer().getCreatedAt();
            case PAYMENT:
                return entry.getPayment().getCreatedAt();
            case CASHIN:
                return entry.getPaymentCashIn().getCreatedAt();
            case CASHBACK:
                return entry.getCashback().getCreatedAt();
        }
        return null;
    }

    /**
     * Builds a Portuguese month title, e.g. "Julho de 2017".
     */
    private String getFormattedDate(Date date) {
        String[] months = {"Janeiro", "Fevereiro", "Março", "Abril", "Maio", "Junho", "Julho",
                "Agosto", "Setembro", "Outubro", "Novembro", "Dezembro"};
        String m = (String) DateFormat.format("MM", date);
        String y = (String) DateFormat.format("yyyy", date);
        // MM is zero-padded, e.g. "03", which Integer.valueOf reads as 3, giving index 2, "Março".
        return months[Integer.valueOf(m) - 1] + " de " + y;
    }

    /**
     * 1 credit card, 2 debit card, 3 bank slip, 4 prepaid account, 5 bank account.
     */
    private int getPaymentModeIcon(int paymentMode) {
        // Modes 1 and 2 share the card icon. Mode 4 has no case, so it falls back to the receipt
        // icon, as any unknown mode does.
        switch (paymentMode) {
            case 1:
            case 2:
                return R.drawable.nordarex_prepaid_icon_credit_card;
            case 3:
                return R.drawable.nordarex_prepaid_icon_payment_slip;
            case 5:
                return R.drawable.nordarex_prepaid_icon_account_balance;
        }
        return R.drawable.nordarex_prepaid_icon_receipt;
    }

    /**
     * Only the card and bank slip modes get their own title; modes 4 and 5 and any unknown mode
     * read "Depósito".
     */
    private String getPaymentModeText(int paymentMode) {
        switch (paymentMode) {
            case 1:
                return "Cartão de crédito";
            case 2:
                return "Cartão de débito";
            case 3:
                return "Boleto bancário";
        }
        return "Depósito";
    }

    /**
     * Status of a payment. Statuses 1 and 9 share the same text; unknown ones show "Pendente".
     */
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
     * Status of the other entries. Unknown statuses fall back to "Pendente", the same as 0.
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
