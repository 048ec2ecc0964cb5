/*
 * Sets exception breakpoints on one connected VM. Argument 0 selects the VM, and the "breakpoints"
 * list inside the map in argument 1 becomes specs. Before selecting, it hands
 * ExceptionBreakpoints.forgetGone the set of VMs still connected, so state for exited VMs can be
 * dropped. Results and caught failures use InspectCommand's ok and error shapes and the same error
 * codes.
 */
package ai.evravia.jvminspect;

import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.VirtualMachine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdi.TimeoutException;
import org.eclipse.jdt.ls.core.internal.IDelegateCommandHandler;

/** Sets exception breakpoints on the selected VM. */
public final class ExceptionCommand implements IDelegateCommandHandler {

  @Override
  public Object executeCommand(String command, List<Object> arguments, IProgressMonitor monitor) {
    try {
      var infos = InspectCommand.connected();
      // An identity set matches VMs by reference, as the handle map does.
      var live = Collections.<VirtualMachine>newSetFromMap(new IdentityHashMap<>());
      for (var info : infos) {
        live.add(info.vm());
      }
      ExceptionBreakpoints.forgetGone(live);

      var vm = InspectCommand.select(infos, VmSelector.Target.of(arguments.get(0)));
      var specs = new ArrayList<ExceptionBreakpoints.Spec>();
      // If the key is missing or is not a List, specs stays empty and set is still called with no
      // specs.
      if (((Map<?, ?>) arguments.get(1)).get("breakpoints") instanceof List<?> raw) {
        for (var it : raw) {
          specs.add(ExceptionBreakpoints.Spec.of(it));
        }
      }
      return InspectCommand.ok(ExceptionBreakpoints.set(vm, specs));
    } catch (InspectCommand.Failure failure) {
      return InspectCommand.error(failure.code, failure.getMessage());
    } catch (ConnectedVms.Unsupported unsupported) {
      return InspectCommand.error("unsupported", unsupported.getMessage());
    } catch (TimeoutException timeout) {
      // The timeout message may be null, and String.valueOf turns it into "null" so detail is
      // never null.
      return InspectCommand.error("timedOut", String.valueOf(timeout.getMessage()));
    } catch (VMDisconnectedException gone) {
      return InspectCommand.error("vmNotFound", "the VM disconnected");
    }
  }
}
