// Stand-in for the SumUp merchant SDK (served only by SumUp's own repository): the record of a card payment.
package com.sumup.merchant.Models;

public class TransactionInfo {
}
