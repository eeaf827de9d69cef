package utils.message.transaction;

import valriza.message.Message;

import utils.transaction.AbstractTransactionListener;

public interface MessageTransactionListener extends AbstractTransactionListener<Message>
{
}
