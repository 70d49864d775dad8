package com.ralsalio.deliverypartner.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.ralsalio.deliverypartner.AppState
import com.ralsalio.deliverypartner.AppViewModel
import com.ralsalio.deliverypartner.data.MutationSpec
import com.ralsalio.deliverypartner.data.SupportMessage
import com.ralsalio.deliverypartner.data.Ticket
import org.json.JSONObject

// Ticket follow-up field; input is capped at 2000 characters.
@Composable
private fun LazyItemScope.FollowupField(composing:Boolean, state:AppState, message:MutableState<String>) = BharatiField(
    message.value, remember(message){{v:String->message.value=v.take(2000)}}, Modifier.fillMaxWidth().testTag("support_followup"),
    {Text("Reply to dispatch")},
    enabled=!state.busy&&state.pending==null, minLines=if(composing)1 else 3, maxLines=if(composing)2 else Int.MAX_VALUE,
    supporting=if(!composing||message.value.trim().length<5){{Text("At least 5 characters.")}} else null
)

@Composable
private fun LazyItemScope.FollowupHint(text:String) = InfoStrip(text, compact=true)

@Composable
private fun ColumnScope.TicketActions(state:AppState, vm:AppViewModel, ticket:Ticket, message:MutableState<String>, composing:Boolean, closeConfirm:MutableState<Boolean>) {
    // A pending request takes priority over every other action: only the retry is offered until it
    // clears.
    if(state.pending!=null) PrimaryButton("Retry original request safely",{vm.retryOriginal()},busy=state.busy)
    else if(ticket.status=="CLOSED")
        // Reopening sends status OPEN with an empty message, so the 5-character minimum for
        // follow-ups does not apply here.
        PrimaryButton("Reopen request",{
            vm.submit(MutationSpec("bdmr_aux","support_reply",payload=JSONObject().put("ticket_id",ticket.id).put("status","OPEN").put("message","").toString()))
        },enabled=!state.offline,busy=state.busy)
    else{
        // The trimmed text is sent, and the button is enabled only when that trimmed text has at
        // least 5 characters, matching the field's hint.
        PrimaryButton("Send follow-up",{
            vm.submit(MutationSpec("bdmr_aux","support_reply",payload=JSONObject().put("ticket_id",ticket.id).put("message",message.value.trim()).toString()))
        },enabled=message.value.trim().length>=5&&!state.offline,busy=state.busy,leading=Glyph.Chat)
        // Hidden while composing; this only opens the confirm dialog, and the close itself is sent
        // from confirmClose.
        if(!composing) TextButton({closeConfirm.value=true},Modifier.fillMaxWidth().heightIn(min=UiSize.touch),enabled=!state.busy){
            Text("Close request with note")
        }
    }
}

// Confirm action of the close dialog: hides the dialog and closes the ticket.
private fun confirmClose(vm:AppViewModel, ticket:Ticket, closeConfirm:MutableState<Boolean>) {
    closeConfirm.value=false
    // Closing sends status CLOSED with an empty message.
    vm.submit(MutationSpec("bdmr_aux","support_reply",payload=JSONObject().put("ticket_id",ticket.id).put("status","CLOSED").put("message","").toString()))
}

private fun dismissClose(closeConfirm:MutableState<Boolean>) {
    closeConfirm.value=false
}

@Composable
private fun MessageCard(message:SupportMessage,timezone:String) = BharatiCard(color=if(message.role=="admin")paleGreen else paper){
    Text(if(message.role=="admin")"Dispatch · ${message.sender}" else message.sender.ifBlank{"You"},style=MaterialTheme.typography.labelLarge,color=if(message.role=="admin")green else ink)
    Text(message.body,style=MaterialTheme.typography.bodyMedium)
    Text(localTime(message.createdAt,timezone),color=muted,style=MaterialTheme.typography.bodySmall)
}
